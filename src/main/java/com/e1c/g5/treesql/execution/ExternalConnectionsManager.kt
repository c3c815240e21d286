/*
 * Resolves view names to external connections and opens those connections on demand. Ids from 0
 * below connections.size are the given connections, in list order. Higher ids are the transient
 * value-based sources, in the order their names were first added. Opened custom and NoSQL
 * connections are cached by id and reused, while each transient entry holds its connection
 * directly until forgetAllTransientValueBasedSources drops them all.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.source.CustomSource
import com._1c.dmf.source.CustomSourceId
import com._1c.dmf.source.IRow
import com._1c.dmf.source.IRowSet
import com._1c.dmf.source.NoSqlStoreId
import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.SourceIdentifier
import com._1c.dmf.source.Sources
import com._1c.dmf.sourceframework.ICustomSourceConnection
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.G5DbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5ValueDbConverterProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.views.IExternalView
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.execution.impl.g5specific.G5RowReaderFactory
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider

/**
 * The external connections a caller hands to [TreeSqlConnection]: custom sources ([ExternalCustomConnection], with a
 * [CustomConnectionInfo]) and NoSQL stores ([ExternalNoSqlConnection], with a [NoSqlConnectionInfo]), each with its
 * views, whose mappings name the columns of the source. A connection's id is its index in [connections]; the
 * value-based sources of a statement follow them, held as custom sources over their rows until forgotten.
 */
class ExternalConnectionsManager(private val connections: List<IExternalConnection>) : IExternalConnectionsManager,
    IExternalConnectionsManagerBase by FakeExternalConnectionsManagerBase {
    /**
     * Filled only inside getConnection and never cleared.
     */
    private val opened = HashMap<Int, ExternalConnection>()
    /**
     * One entry per view name: the view, its mapping and a connection over its rows. Index i has
     * id connections.size + i.
     */
    private val transient = ArrayList<Triple<IExternalView, ViewMapping, ExternalConnection>>()

    /**
     * A given connection naming the view wins over a transient view. Example: with 2 connections
     * and the name at transient index 1, the id is 3. The result is null when neither has the
     * name.
     */
    override fun findViewConnectionId(name: LongName): Int? = connections.indexOfFirst { name in it.viewNames }.takeIf { it >= 0 }
        ?: transient.indexOfFirst { it.first.name == name }.takeIf { it >= 0 }?.plus(connections.size)

    override fun findTransientView(name: LongName): INamedView? = transient.firstOrNull { it.first.name == name }?.first

    override fun findTransientViewMapping(name: LongName): ViewMapping? = transient.firstOrNull { it.first.name == name }?.second

    override fun addTransientValueBasedSource(view: IExternalView, mapping: ViewMapping, rows: List<List<Any?>>) {
        // Re-adding a name replaces its entry in place, keeping its id and source id, while a new
        // name is appended. Example: with [x, y], adding y gives at = 1 and "valueBased1".
        val at = transient.indexOfFirst { it.first.name == view.name }.let { if (it < 0) transient.size else it }
        val entry = Triple(view, mapping, CustomExternalConnection(RowsConnection(mapping, rows), CustomSourceId("valueBased$at")))
        if (at == transient.size) transient += entry else transient[at] = entry
    }

    /**
     * Only the first connection listing the name is searched; transient views are not returned
     * here.
     */
    override fun findExternalView(name: LongName): List<INamedView> =
        connections.firstOrNull { name in it.viewNames }?.views?.filter { it.nameFits(null, name) }.orEmpty()

    /**
     * Transient ids are checked first, and getOrNull yields null for ids below connections.size.
     * An id at or past connections.size + transient.size reaches connections[...] and throws
     * before anything is cached.
     */
    override fun getConnection(connectionId: Int): ExternalConnection = transient.getOrNull(connectionId - connections.size)?.third ?: opened.getOrPut(connectionId) {
        when (val connection = connections[connectionId]) {
            is ExternalCustomConnection -> (connection.connectionInfo as CustomConnectionInfo).let {
                val reader = G5RowReaderFactory(it.typesMapping, it.typeMirrorRegistry, G5ValueDbConverterProvider, G5DbTypeRegistry)
                // Source ids are built from the connection id, so they stay the same for the same
                // id.
                CustomExternalConnection(it.getCustomConnection(reader), CustomSourceId("custom$connectionId"))
            }
            is ExternalNoSqlConnection ->
                NoSqlExternalConnection((connection.noSqlConnectionInfo as NoSqlConnectionInfo).noSqlStore, NoSqlStoreId("noSql$connectionId"))
            else -> throw IllegalArgumentException("Unknown external connection $connection")
        }
    }

    /**
     * The sequence opens each given connection as it is iterated. Its range is fixed by the sizes
     * at the time of the call.
     */
    override fun getAllConnectionsWithId(): Sequence<Pair<Int, ExternalConnection>> =
        (0 until connections.size + transient.size).asSequence().map { it to getConnection(it) }

    /**
     * Opened given connections stay cached.
     */
    override fun forgetAllTransientValueBasedSources() = transient.clear()

    /** A value-based source's [rows], one column a field, each of the one essence its [mapping] gives. */
    private class RowsConnection(mapping: ViewMapping, private val rows: List<List<Any?>>) : ICustomConnection {
        // Each field mapping must have exactly one db field with exactly one entry, or single()
        // throws. Column i here is value i of each row.
        private val columns = mapping.fieldsMapping.values.map { it.dbFields.single().entries.single() }

        override val sourceConnection = ICustomSourceConnection {
            // Each opening of the source starts a fresh pass over rows.
            val at = rows.iterator()
            var row = emptyList<Any?>()
            object : IRowSet {
                // Advances and reports whether a row exists. Before the first true result, row is
                // empty, so reading a column fails.
                override fun next() = at.hasNext().also { if (it) row = at.next() }
                override fun getRow() = IRow { row[it] }
                override fun close() {}
            }
        }

        // Column names come from each entry's value; column classes come from its key's
        // valueNature through DB_TYPE_MAP.
        override fun getDbColumns(conversionsProvider: IDBMSSpecificConversionsProvider) = Sources.orderedColumns(
            columns.map { SourceIdentifier.sourceName(it.value) },
            columns.map { conversionsProvider.getColumnClass(DB_TYPE_MAP.get(it.key.valueNature)) }
        )

        // Queries are not converted for this source; the call always throws.
        override fun convertQuery(
            conversionsProvider: IDBMSSpecificConversionsProvider, select: SelectStatement,
            externalSubExpressions: Map<ShortName, ExternalSubExpression>, alias: SourceIdentifier, id: CustomSourceId,
            getSourceExpression: (IExpression) -> SourceExpression
        ): CustomSource = throw UnsupportedOperationException()
    }
}
