/*
 * Runs TreeSQL given as text: it parses the text, prepares host parameters, hands the parsed tree
 * to the shared executor core and logs the elapsed time. Single SELECT and DML calls take one
 * path: prepare the parameters, check that the connection is not rollback-only, and parse exactly
 * one statement of the expected kind. Batch calls parse any number of statements and run them
 * inside a temp-table scope. Parsed batches are cached by their exact text, but only when the text
 * contains '&' and parameters are passed. That same condition decides whether the executor core
 * may use its own cache.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.chassis.gears.time.StopWatch
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.misc.use
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.ITreeSqlTextExecutor
import com.e1c.g5.treesql.execution.TreeSqlCursorUsage
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5.treesql.parameters.isNotEmpty
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.parser.api.ITreeSqlParserFactory
import com.e1c.g5.treesql.parser.api.ParsedNodeInfo
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A named logger rather than a class logger, so timing for text queries can be switched on by
 * itself under "TreeSql.Text".
 */
private val TEXT_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Text")

/**
 * Implementation of [ITreeSqlTextExecutor] that executes TreeSQL text queries.
 */
class TreeSqlTextExecutor(
    private val connectionManager: TreeSqlConnectionManager,
    private val executorCore: TreeSqlAstExecutorCore,
    private val langAlias: LangAlias,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    baseValueConverter: BaseValueConverter<IG5Type>,
    private val parserFactory: ITreeSqlParserFactory,
    private val defaultNamespaceContext: INamespaceContext,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    accessControl: IAccessControl,
    private val cache: ITreeSqlCache,
    private val isV8: Boolean
) : ITreeSqlTextExecutor {

    // Built once, and the only user of baseValueConverter and accessControl, which is why those
    // constructor arguments are not stored as properties.
    private val parametersPreparer = ParametersPreparer(langAlias, baseValueConverter, accessControl)
    // Given as the owner context to every DML execution, while DML text itself is parsed with no
    // owner name.
    private var defaultOwnerContext: OwnerContext? = null

    override fun executeQuery(
        query: String,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?
    ): ITreeSqlRowSet = executeQuery(query, HostParameterContainer.empty(), namespaceContext, ownerContext)

    override fun executeQuery(
        query: String,
        hostParameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?
    ): ITreeSqlRowSet {
        // The stopwatch starts before parameter preparation and parsing, so the logged time covers
        // preparation, parsing and execution.
        val sw = StopWatch.newMillisInstance().start()
        val parameterValues = parametersPreparer.prepare(hostParameterValues, EmptyTempTablesScope)
        // Parameters are prepared before this check, so a parameter failure surfaces even on a
        // rollback-only connection.
        connectionManager.checkNotRollbackOnly()
        // Both branches parse the same way. Inside an active transaction, a
        // TreeSqlExecutionException from parsing also moves the connection into rollback state
        // before it is rethrown; other exceptions only propagate.
        val info = if (!connectionManager.isTransactionActive()) {
            try {
                parseStatement<SelectStatement>(query, hostParameterValues.isNotEmpty(), namespaceContext, ownerContext?.ownerName)
                    ?: throw TreeSqlValidationException(TextPosition.EMPTY, IMessageList.messages.select_query_expected())
            } finally {
                // Runs whether parsing succeeds or throws, so transient value-based sources
                // registered while parsing are dropped before execution starts.
                connectionManager.externalConnectionsManager.forgetAllTransientValueBasedSources()
            }
        } else {
            try {
                try {
                    parseStatement<SelectStatement>(query, hostParameterValues.isNotEmpty(), namespaceContext, ownerContext?.ownerName)
                        ?: throw TreeSqlValidationException(TextPosition.EMPTY, IMessageList.messages.select_query_expected())
                } finally {
                    connectionManager.externalConnectionsManager.forgetAllTransientValueBasedSources()
                }
            } catch (e: Exception) {
                if (e is TreeSqlExecutionException) {
                    connectionManager.resetToRollbackState(e)
                }
                throw e
            }
        }

        // A single SELECT runs with no value-based source services and an empty temp-table scope,
        // so it cannot see temp tables from other calls.
        val result = executorCore.executeQuery(
            null, EmptyTempTablesScope, info.node,
            parameterValues, namespaceContext,
            ownerContext,
            getUseCache(info),
            TreeSqlCursorUsage.AUTO
        )

        val elapsed = sw.stop()
        // The formatter object is passed as an SLF4J argument, so parameter text is only rendered
        // if debug output for this logger is actually written.
        TEXT_LOGGER.debug(
            "TreeSql query executed in {} millis. Query: '{}', parameters: {}",
            elapsed,
            query,
            ParametersLogFormatter(textGeneratorFactory, langAlias, parameterValues)
        )
        return result
    }

    // Without parameters, getUseCache later resolves to FALSE, because the parsed info reports no
    // parameters.
    override fun executeDml(operator: String): Int {
        return executeDml(operator, HostParameterContainer.empty())
    }

    override fun executeDml(
        operator: String,
        hostParameterValues: IHostParameterContainer
    ): Int {
        val sw = StopWatch.newMillisInstance().start()
        val parameterValues = parametersPreparer.prepare(hostParameterValues, EmptyTempTablesScope)
        connectionManager.checkNotRollbackOnly()
        // Same parse-and-rollback handling as executeQuery, but DML is always parsed with the
        // default namespace context and no owner name, whatever the caller's context.
        val info = if (!connectionManager.isTransactionActive()) {
            try {
                parseStatement<IDmlStatement>(operator, hostParameterValues.isNotEmpty(), defaultNamespaceContext, null)
                    ?: throw TreeSqlValidationException(TextPosition.EMPTY, IMessageList.messages.dml_statement_expected())
            } finally {
                connectionManager.externalConnectionsManager.forgetAllTransientValueBasedSources()
            }
        } else {
            try {
                try {
                    parseStatement<IDmlStatement>(operator, hostParameterValues.isNotEmpty(), defaultNamespaceContext, null)
                        ?: throw TreeSqlValidationException(TextPosition.EMPTY, IMessageList.messages.dml_statement_expected())
                } finally {
                    connectionManager.externalConnectionsManager.forgetAllTransientValueBasedSources()
                }
            } catch (e: Exception) {
                if (e is TreeSqlExecutionException) {
                    connectionManager.resetToRollbackState(e)
                }
                throw e
            }
        }

        val result = executorCore.executeDml(
            null, EmptyTempTablesScope, info.node,
            parameterValues, defaultNamespaceContext, defaultOwnerContext,
            false,
            getUseCache(info)
        )

        val elapsed = sw.stop()
        TEXT_LOGGER.debug(
            "TreeSql DML statement executed in {} millis. Statement: '{}', parameters: {}",
            elapsed,
            operator,
            ParametersLogFormatter(textGeneratorFactory, langAlias, parameterValues)
        )
        return result
    }

    override fun executeArbitraryUserQuery(
        query: String,
        hostParameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?
    ): ITreeSqlRowSet {
        val sw = StopWatch.newMillisInstance().start()
        val batchInfo = parseBatch(
            query,
            hostParameterValues.isNotEmpty(), namespaceContext, ownerContext?.ownerName
        )

        // The implicit scope is built from the parsed batch, so parsing must come first, and
        // parameters are prepared against this scope rather than the empty one.
        val tempScope = executorCore.getImplicitBatchScope(batchInfo.node)
        return tempScope.use { _ ->
            val parameterValues = parametersPreparer.prepare(hostParameterValues, tempScope)
            // The batch gets no value-based source services in this overload.
            val resultRowSet = executorCore.executeBatch(
                null, tempScope, batchInfo.node,
                parameterValues, namespaceContext, ownerContext,
                true,
                getUseCache(batchInfo)
            )

            val elapsed = sw.stop()
            TEXT_LOGGER.debug(
                "TreeSql statement executed in {} millis. Statement: '{}', parameters: {}",
                elapsed,
                query,
                ParametersLogFormatter(textGeneratorFactory, langAlias, parameterValues)
            )
            resultRowSet
        }
    }

    override fun executeArbitraryUserQuery(
        tempTablesScope: ITreeSqlTempTablesScope?,
        query: String,
        hostParameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        valueBasedSourceServices: IValueBasedSourceServices?,
        isolateBatch: Boolean,
    ): ITreeSqlRowSet {
        val sw = StopWatch.newMillisInstance().start()
        val batchInfo = parseBatch(
            query,
            hostParameterValues.isNotEmpty(), namespaceContext, ownerContext?.ownerName
        )

        //if no temp tables scope is provided - create an implicit one,
        //if the batch must be isolated - create an implicit one nested in the provided scope
        val implicitTempScope = if (tempTablesScope != null) {
            if (isolateBatch) {
                executorCore.getImplicitBatchScope(batchInfo.node, listOf(tempTablesScope))
            } else null
        } else {
            executorCore.getImplicitBatchScope(batchInfo.node)
        }

        // When implicitTempScope is null, tempTablesScope was non-null by the branches above, so
        // the non-null assertion holds.
        val tempScopeToUse = implicitTempScope ?: tempTablesScope!!
        // Only the implicit scope is handed to use; a scope supplied by the caller is used through
        // tempScopeToUse but is never passed to use here.
        return implicitTempScope.use { _ ->
            val parameterValues = parametersPreparer.prepare(hostParameterValues, tempScopeToUse)
            val resultRowSet = executorCore.executeBatch(
                valueBasedSourceServices, tempScopeToUse,
                batchInfo.node, parameterValues, namespaceContext, ownerContext,
                true, getUseCache(batchInfo)
            )

            val elapsed = sw.stop()
            TEXT_LOGGER.debug(
                "TreeSql statement executed in {} millis. Statement: '{}', parameters: {}",
                elapsed,
                query,
                ParametersLogFormatter(textGeneratorFactory, langAlias, parameterValues)
            )
            resultRowSet
        }
    }

    private inline fun <reified TStatement : IStatement> parseStatement(
        statementString: String, hasParameters: Boolean,
        namespaceContext: INamespaceContext,
        ownerName: QNames?
    ): ParsedNodeInfo<TStatement>? {
        // Cache lookup and parsing happen in parseBatch, so a single statement shares the batch
        // cache keyed by its text.
        val batchInfo = parseBatch(statementString, hasParameters, namespaceContext, ownerName)
        // Zero statements or more than one throws a validation error. A single statement of the
        // wrong kind returns null instead, which lets each caller throw its own "expected"
        // message.
        val statement = batchInfo.node.statements.singleOrNull()
            ?: throw createValidationException(batchInfo.node, IMessageList.messages.single_statement_expected())
        @Suppress("UNCHECKED_CAST")
        return if (statement is TStatement) {
            ParsedNodeInfo(statement, batchInfo.hasParameters)
        } else {
            null
        }
    }

    private fun parseBatch(batchString: String, hasParameters: Boolean, namespaceContext: INamespaceContext, ownerName: QNames?): ParsedNodeInfo<Batch> {
        connectionManager.checkNotClosed();

        //Only cache statements that reference parameters and are executed with passed parameters
        val useCache = batchString.contains('&') && hasParameters
        // On a cache hit the method returns at once with the stored, already sealed node info.
        useCache.takeIf { it }
            ?.let { cache.parsedAstCache.getIfPresent(batchString) }
            ?.let { return it }

        val unsealedNodeInfo = getParser(namespaceContext, ownerName).parseBatch(batchString).nodeInfo
        // Only the cached path seals the node with sealDeep before storing it. The result of
        // putOrGet is returned, not the fresh copy; the uncached path returns the unsealed node.
        return if (useCache) cache.parsedAstCache.putOrGet(
            batchString, unsealedNodeInfo.copy(node = unsealedNodeInfo.node.sealDeep())
        ) else unsealedNodeInfo
    }

    private fun getParser(namespaceContext: INamespaceContext, ownerName: QNames?): ITreeSqlParser {
        // A new parser is created on every parse; the two trailing flags are the isV8 setting and
        // a fixed false.
        return parserFactory.create(
            typeMirrorRegistry, namespaceContext, ownerName, langAlias, isV8, false
        )
    }

    private fun getUseCache(nodeInfo: ParsedNodeInfo<*>): TreeSqlCacheUsage {
        // This flag comes from the parsed info, not from the host container, so it reflects what
        // the parser reported.
        return if (nodeInfo.hasParameters) TreeSqlCacheUsage.TRUE else TreeSqlCacheUsage.FALSE
    }
}
