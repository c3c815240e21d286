package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.execution.cache.GoogleCacheWrapper
import com.e1c.g5.treesql.execution.cache.ICache
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.execution.impl.CACHE_LOGGER
import com.e1c.g5.treesql.execution.impl.ProcessedStatement
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import java.util.SortedMap
import java.util.TreeMap

/**
 * The processed statements of a connection: by statement (its identity: a text with parameters comes as the one
 * sealed AST of the parsed-AST cache) and what else processing depends on, then by [ProcessedAstKey]. At most [size]
 * statements, and [size] processed forms of each, are kept.
 */
class ProcessedStatementCache(private val size: Int) {
    /**
     * The info comes from the first processing of the statement. It decides whether the cache
     * applies at all and feeds every key of [processed].
     */
    private class Entry(val info: OverallAstCachingInfo, val processed: ICache<ProcessedAstKey, ProcessedStatement>)

    /** [statement] by identity, since ASTs are not compared by value, with the [context] its processing depends on. */
    private class StatementKey(val statement: IStatement, val context: List<Any?>) {
        override fun equals(other: Any?) = other is StatementKey && other.statement === statement && other.context == context
        override fun hashCode() = System.identityHashCode(statement) * 31 + context.hashCode()
    }

    /**
     * This bounds the number of statements; each entry's inner cache has the same bound.
     */
    private val entries = GoogleCacheWrapper.create<StatementKey, Entry>(size)

    /**
     * The processed [statement] cached for the current rights, [parameters] and temp tables, or the one [process]
     * gives, cached for them; [useCache] FALSE never caches, AUTO caches sealed statements only, TRUE all.
     */
    fun get(
        statement: IStatement,
        useCache: TreeSqlCacheUsage,
        context: List<Any?>,
        accessControl: IAccessControl,
        typeMap: PrimitiveTypeMap,
        viewProvider: IViewProvider,
        parameters: ParameterMetaContainer,
        process: () -> ProcessedStatement,
    ): ProcessedStatement {
        // `&&` binds tighter than `||`, so this reads FALSE || (AUTO && not sealed).
        if (useCache == TreeSqlCacheUsage.FALSE || useCache == TreeSqlCacheUsage.AUTO && !statement.isSealed) return process()
        val statementKey = StatementKey(statement, context)
        val cached = entries.getIfPresent(statementKey)
        // The rights, views or parameters differ from those the entry was built for, so the
        // statement is processed uncached and the entry is left for later calls.
        if (cached != null && !areOverallCachingConditionsMeet(accessControl, viewProvider, parameters, cached.info)) return process()
        // This holds the result processed just now, so a new entry does not process the statement
        // a second time.
        var loaded: ProcessedStatement? = null
        val entry = cached ?: process().let { processed ->
            loaded = processed
            // This non-local return leaves get, so temp table creation and DMF-source statements
            // get no entry and are processed again on every call.
            if (processed is ProcessedStatement.CreateTempTable || processed.forDmfSource) return processed
            entries.putOrGet(statementKey, Entry(OverallAstCachingInfo.create(processed), GoogleCacheWrapper.create(size)))
        }
        // Every temp table the info names must still resolve to a single temp table view;
        // otherwise `!!` throws.
        val key = ProcessedAstKey.create(accessControl, typeMap, entry.info, parameters) { viewProvider.projection(it)!! }
        // [loaded] is set only when the entry was just made. An older entry with no match for this
        // key processes again.
        return entry.processed.get(key) { loaded ?: process() }.also {
            if (it !== loaded) CACHE_LOGGER.debug("Processed statement found for {}", key)
        }
    }
}

/**
 * A name matching no view, several views, or a view that is not a temp table gives null.
 */
private fun IViewProvider.projection(name: LongName) = (findView(null, name).singleOrNull() as? ITempTableView)
    ?.let { view -> ViewProjection(view.fields.map { FieldProjection.create(it) }) }

/** The projections of the temp tables among [names], the views a statement names, sorted by name. */
fun transientSourceProjections(viewProvider: IViewProvider, names: Set<LongName>): SortedMap<LongName, ViewProjection> =
    names.mapNotNull { name -> viewProvider.projection(name)?.let { name to it } }.toMap(TreeMap())

/** Registers in [bounds] each parameter [statement] uses, so that its types are part of the cache key. */
fun registerParameterBounds(statement: IStatement, bounds: IParameterCachingBoundContainer) =
    statement.nodeSequence().filterIsInstance<ParameterExpression>().filter { !it.derivative && !it.outer }
        .forEach { bounds.registerBound(it.name, ParameterCachingBound.NONE) }
