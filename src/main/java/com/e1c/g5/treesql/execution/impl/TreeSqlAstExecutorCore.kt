package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.TreeSqlCursorUsage
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.execution.impl.temp.ITreeSqlTempTablesManagerInternal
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
    ): ITreeSqlRowSet =
        TODO("issue 6: process the query and run it as SQL or through a DMF source")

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
    ): Int =
        TODO("issue 6: process the DML statement and run it")

    /**
     * Runs one DML statement once per parameter set, as one batch where the DBMS allows.
     */
    fun executeDmlBatchBase(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        dmlOperator: IDmlStatement,
        parameterValues: List<ParameterMetaContainer>,
    ): Unit =
        TODO("issue 6: process the DML statement and run it for every parameter set")

    /**
     * Runs a temp table DDL statement (create, create index, drop, truncate) in [tempTablesScope].
     */
    fun executeTempTableDdl(
        tempTablesScope: ITreeSqlTempTablesScope,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        statement: ITempTableDdlStatement,
        parameterValues: ParameterMetaContainer,
    ): Unit =
        TODO("issue 6: process the temp table DDL and apply it through the temp tables manager")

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
    ): ITreeSqlRowSet =
        TODO("issue 6: run the batch's statements in order and return the selecting statement's rows")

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

    private fun IStatement.usesTempTables(): Boolean =
        this is ITempTableDdlStatement || this is SelectStatement && isTempTableCreation
}
