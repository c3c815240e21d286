/*
 * Executes TreeSQL ASTs with prepared parameters. Each entry point gets a processor for the temp
 * tables scope, namespace, owner and value-based source services. It processes the statement,
 * turns the result into SQL text with bound constants, and runs that on a connection from the
 * connection manager. Queries, single DML, batched DML and temp table DDL each run inside the
 * manager's executeWithStateControl. A query marked for a DMF source is instead translated into a
 * source tree and run by a source processor. executeBatch walks a batch in order: it turns each
 * temp-table-creating select into a table creation plus an insert-select, and allows exactly one
 * result-producing select. One processed statement cache per core is passed to processing for
 * queries and single DML.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.sql.DmlOperator
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.SqlOperator
import com._1c.dmf.sql.expressions.ConstantSqlExpression
import com._1c.dmf.sqlframework.CursorUsage
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.IDmlWithFromStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.TreeSqlCursorUsage
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.execution.impl.caching.ProcessedStatementCache
import com.e1c.g5.treesql.execution.impl.temp.ITreeSqlTempTablesManagerInternal
import com.e1c.g5.treesql.execution.impl.temp.detachTempTableRows
import com.e1c.g5.treesql.execution.impl.dmf.DmfSourceTranslator
import com.e1c.g5.treesql.execution.impl.dmf.SELECT_SOURCE_NAME
import com.e1c.g5.treesql.execution.impl.dmf.SlicedParameterValueProvider
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * Runs statements given as ASTs with prepared parameters: gets a [TreeSqlProcessor] for the
 * statement's scope, namespace and owner from [processorProvider], processes the statement and
 * runs the result as SQL on the connection of [connectionManager] or through a DMF source, reading
 * rows with [rowReaderFactory]. The public executors ([TreeSqlAstExecutorBoilerplate],
 * [TreeSqlTextExecutor]) prepare parameters and hand on to it.
 */
class TreeSqlAstExecutorCore(
    private val connectionManager: TreeSqlConnectionManager,
    private val processorProvider: TreeSqlProcessorProvider,
    private val tempTablesManager: ITreeSqlConnectionTempTablesManager,
    private val tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
    private val rowReaderFactory: ITreeSqlRowReaderFactory,
    private val conversionsProvider: IDBMSSpecificConversionsProvider,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
) {
    /**
     * Every call on this core shares this cache, created with a size argument of 100. Only
     * executeQuery and executeDml pass it to process; batched DML and temp table DDL are processed
     * without it.
     */
    private val processedStatements = ProcessedStatementCache(100)

    /**
     * Runs a query and returns its rows.
     */
    fun executeQuery(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterMetaContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
        cursorUsage: TreeSqlCursorUsage,
    ): ITreeSqlRowSet = connectionManager.executeWithStateControl {
        // A new processor is requested on each call. The value-based source services are passed
        // through, so they can differ between calls.
        val processor = processorProvider.getProcessor(tempTablesScope, namespaceContext, ownerContext, valueBasedSourceServices)
        // Processing must yield a Select. Any other ProcessedStatement kind is rejected with
        // select_query_expected before a connection is taken.
        val processed = processor.process(query, parameterValues, useCache, processedStatements) as? ProcessedStatement.Select
            ?: throw createValidationException(query, IMessageList.messages.select_query_expected())
        // A query processed for a DMF source skips SQL generation entirely and returns the source
        // processor's rows.
        if (processed.forDmfSource) return@executeWithStateControl executeThroughSource(processor, processed, parameterValues)
        val operator = operator(sql(processor, processed, parameterValues))
        // The connection is closed when use ends, including when executeQuery throws.
        // CursorUsage.valueOf(cursorUsage.name) maps the enum by constant name, so a
        // TreeSqlCursorUsage with no CursorUsage of the same name makes valueOf throw
        // IllegalArgumentException.
        connectionManager.getConnection().use { connection ->
            val rowSet = trySqlConnection { connection.executeQuery(operator, CursorUsage.valueOf(cursorUsage.name)) }
            val rows = TreeSqlRowSet.create(connectionManager, processed.columns, rowSet, rowReaderFactory, baseValueConverter, processed.mappings)
            // This scans every node of the processed statement for a named from item whose
            // mapping's table name is a temp table DB name. A missing mapping or table name yields
            // null, which the == true comparison counts as false.
            val fromTempTable = processed.statement.nodeSequence().any { it is NamedFromListItem && processor.viewMappingProvider.findMapping(it.name)?.tableName?.let(tempTablesManagerInternal::isTempTableDbName) == true }
            // Rows read from any temp table go through detachTempTableRows; all other rows are
            // returned as created.
            if (fromTempTable) detachTempTableRows(connectionManager, rows) else rows
        }
    }

    /**
     * Runs [processed] through a DMF source: its source tree, run by the source processor over the DB connection and
     * the external connections. The DB connection is released when the rows are closed.
     */
    private fun executeThroughSource(processor: TreeSqlProcessor, processed: ProcessedStatement.Select, parameterValues: ParameterMetaContainer): ITreeSqlRowSet {
        // The connection is taken before the try, and the catch closes it if translating or
        // executing fails. On success this method does not close it.
        val connection = connectionManager.getConnection()
        try {
            // The context receives the parameter values produced by the processor, wrapped in
            // SlicedParameterValueProvider, together with the statement's external subexpressions,
            // the temp table name test, the external connections manager and the open connection.
            val context = DmfSourceTranslator.createContext(
                processor.collator, conversionsProvider, processor.viewMappingProvider,
                SlicedParameterValueProvider(processor.getParameterValues(processed, parameterValues)), processed.externalSubExpressions,
                tempTablesManagerInternal::isTempTableDbName, connectionManager.externalConnectionsManager, connection, false
            )
            // The whole processed select becomes one source tree under SELECT_SOURCE_NAME, which
            // is logged at debug level before execution.
            val source = context.sourceTranslator.visit(processed.statement, SELECT_SOURCE_NAME)
            DB_LOGGER.debug("Source: {}", source)
            return TreeSqlRowSet.create(connectionManager, processed.columns, context.sourceProcessor.execute(source), rowReaderFactory, baseValueConverter, processed.mappings)
        } catch (e: Exception) {
            connection.close()
            throw e
        }
    }

    /**
     * Returns the SQL text paired with its named constant bindings and logs both at debug level.
     * Every path except the DMF source builds its SQL here.
     */
    private fun sql(processor: TreeSqlProcessor, processed: ProcessedStatement, parameterValues: ParameterMetaContainer) =
        processor.createSql(processed, parameterValues, connectionManager.databaseType, conversionsProvider).also {
            DB_LOGGER.debug("SQL: {}; parameters: {}", it.first, it.second)
        }

    /**
     * The text and the bindings go into one SqlOperator, so values stay bound by name rather than
     * spliced into the text.
     */
    private fun operator(sql: Pair<String, Map<SqlIdentifier, ConstantSqlExpression>>) = SqlOperator(sql.first, sql.second)

    /**
     * Runs one INSERT, UPDATE or DELETE and returns the count of rows it changed.
     *
     * @param needUpdateImplicitTempTableSourceObjects whether the temp tables a batch created
     * implicitly are to be refreshed after the statement
     */
    fun executeDml(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        statement: IDmlStatement,
        parameterValues: ParameterMetaContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        needUpdateImplicitTempTableSourceObjects: Boolean,
        useCache: TreeSqlCacheUsage,
    ): Int = connectionManager.executeWithStateControl {
        // The flag needUpdateImplicitTempTableSourceObjects is not passed to the processor, and
        // the result of process is used without a cast, so any processed kind goes on to SQL
        // generation.
        val processor = processorProvider.getProcessor(tempTablesScope, namespaceContext, ownerContext, valueBasedSourceServices)
        val processed = processor.process(statement, parameterValues, useCache, processedStatements)
        val (text, values) = sql(processor, processed, parameterValues)
        // The count from update is the last value of the block, so executeDml returns the changed
        // row count.
        connectionManager.getConnection().use { trySqlConnection { it.update(DmlOperator(text, values)) } }
    }

    /**
     * Runs one DML statement once per parameter set, as one batch where the DBMS allows.
     */
    fun executeDmlBatchBase(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        dmlOperator: IDmlStatement,
        parameterValues: List<ParameterMetaContainer>,
    ) {
        // An empty list returns before entering state control, so no processor is built and no
        // connection is taken.
        if (parameterValues.isEmpty()) return
        connectionManager.executeWithStateControl {
            // Batched DML always uses the default namespace context and no owner context, unlike
            // single DML, whose callers choose both.
            val processor = processorProvider.getProcessor(tempTablesScope, TreeSqlExecuteOptions.DEFAULT.namespaceContext, null, valueBasedSourceServices)
            // The statement is processed once, with the first parameter set and without the
            // processed statement cache. That processed form is then reused to build the SQL for
            // every set.
            val processed = processor.process(dmlOperator, parameterValues[0])
            // One operator is built per parameter set, in list order, and all are sent in a single
            // executeBatch call on one connection.
            val operators = parameterValues.map { operator(sql(processor, processed, it)) }
            connectionManager.getConnection().use { trySqlConnection { it.executeBatch(operators) } }
        }
    }

    /**
     * Runs a temp table DDL statement (create, create index, drop, truncate) in [tempTablesScope].
     */
    fun executeTempTableDdl(
        tempTablesScope: ITreeSqlTempTablesScope,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        statement: ITempTableDdlStatement,
        parameterValues: ParameterMetaContainer,
    ): Unit = connectionManager.executeWithStateControl {
        // The internal manager keys temp table state by the scope's numeric id.
        val id = tempTablesScope.scopeId
        // Only creation goes through a processor. Index creation, drop and truncate hand the AST
        // or the table name straight to the internal manager.
        when (statement) {
            is CreateTempTableStatement -> {
                val processor = processorProvider.getProcessor(tempTablesScope, namespaceContext, ownerContext, null)
                // The cast assumes processing a CreateTempTableStatement yields
                // ProcessedStatement.CreateTempTable; any other result throws ClassCastException.
                tempTablesManagerInternal.createTempTable(id, processor.process(statement, parameterValues) as ProcessedStatement.CreateTempTable, parameterValues)
            }
            is CreateIndexStatement -> tempTablesManagerInternal.createTempTableIndex(id, statement)
            is DropStatement -> tempTablesManagerInternal.dropTempTable(id, statement.tempTableName.value)
            is TruncateStatement -> tempTablesManagerInternal.truncateTempTable(id, statement.tempTableName.value)
        }
    }

    /**
     * Runs the statements of [batch] in order in [tempTablesScope] and returns the rows of its
     * selecting statement.
     *
     * @param restrictDml whether the batch is a user's arbitrary text, whose DML is refused
     */
    fun executeBatch(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        batch: Batch,
        parameters: ParameterMetaContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        restrictDml: Boolean,
        useCache: TreeSqlCacheUsage,
    ): ITreeSqlRowSet {
        // This holds the single result row set. It stays null until a non-creating select runs.
        var rows: ITreeSqlRowSet? = null
        for (statement in batch.statements) {
            when (statement) {
                is SelectStatement -> {
                    // A temp-table-creating select runs in two steps: the table is created from
                    // the processed form, then the select's rows are inserted into it.
                    if (statement.isTempTableCreation) {
                        val processor = processorProvider.getProcessor(tempTablesScope, namespaceContext, ownerContext, valueBasedSourceServices)
                        val create = processor.process(statement, parameters) as ProcessedStatement.CreateTempTable
                        tempTablesManagerInternal.createTempTable(tempTablesScope.scopeId, create, parameters)
                        // The deep copy lets externalName be cleared on each union part without
                        // changing the batch's own AST.
                        val select = statement.deepCopy().apply { unionParts.forEach { it.externalName = null } }
                        // The insert targets every field of the new view, in the view's field
                        // order.
                        val insert = InsertSelectStatement(create.view.name, create.view.fields.map { it.name }, select)
                        // The insert goes through executeDml directly, so the restrictDml check
                        // does not apply to it, and false is passed for the refresh flag.
                        executeDml(valueBasedSourceServices, tempTablesScope, insert, parameters, namespaceContext, ownerContext, false, useCache)
                        continue
                    }
                    // A second non-creating select fails. Temp-table-creating selects do not count
                    // toward the limit.
                    if (rows != null) throw createValidationException(statement, IMessageList.messages.multiple_statements_with_selection_not_supported())
                    rows = executeQuery(valueBasedSourceServices, tempTablesScope, statement, parameters, namespaceContext, ownerContext, useCache, TreeSqlCursorUsage.AUTO)
                }
                is IDmlStatement -> if (restrictDml && !statement.changesTempTable(tempTablesScope)) {
                    // In a restricted batch, only DML on a temp table visible to the scope is
                    // allowed. Other DML throws here, after the batch's earlier statements have
                    // already run.
                    throw createValidationException(statement, IMessageList.messages.user_allowed_statement_expected())
                } else executeDml(valueBasedSourceServices, tempTablesScope, statement, parameters, namespaceContext, ownerContext, false, useCache)
                is ITempTableDdlStatement -> executeTempTableDdl(tempTablesScope, namespaceContext, ownerContext, statement, parameters)
            }
        }
        // A batch with no result-producing select fails only after all its statements have run.
        return rows ?: throw createValidationException(batch, IMessageList.messages.select_query_expected())
    }

    /**
     * Returns the scope a batch runs in when the caller gives none: a new scope that includes
     * [includedScopes], or the empty scope when the batch creates no temp tables and sees no
     * others. The caller closes it when the batch is done.
     */
    fun getImplicitBatchScope(
        batch: Batch,
        includedScopes: List<ITreeSqlTempTablesScope> = emptyList()
    ): ITreeSqlTempTablesScope =
        if (includedScopes.isEmpty() && batch.statements.none { it.usesTempTables() }) EmptyTempTablesScope
        else tempTablesManager.createTempTablesScope(*includedScopes.toTypedArray())

    /** Whether the statement changes a temp table the scope sees: the one kind of DML a restricted batch may run. */
    private fun IDmlStatement.changesTempTable(scope: ITreeSqlTempTablesScope): Boolean {
        // Inserts name their table directly. Any other DML is cast to IDmlWithFromStatement and
        // uses its target's name, so a DML type that is neither throws ClassCastException.
        val table = when (this) { is InsertValuesStatement -> table; is InsertSelectStatement -> table; else -> (this as IDmlWithFromStatement).target.name }
        // Included scopes are checked along with the scope itself, and closed scopes are skipped.
        // Example: EmptyTempTablesScope reports itself closed and includes nothing, so this
        // returns false and a restricted batch in it refuses all DML.
        return (scope.includedScopes + scope).any { !it.isClosed() && table in it.getTempTables() }
    }

    /**
     * Only temp table DDL and temp-table-creating selects make getImplicitBatchScope create a new
     * scope; a select that merely reads from a temp table does not count.
     */
    private fun IStatement.usesTempTables(): Boolean =
        this is ITempTableDdlStatement || this is SelectStatement && isTempTableCreation
}
