package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.execution.impl.EmptyTempTablesScope
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * Runs queries, AST versions.
 */
interface ITreeSqlAstExecutor {
    /**
     * Run the query.
     * @param query AST representing [SelectStatement].
     * @return result set - a recordset [ITreeSqlRowSet] return by query.
     */
    fun executeQuery(query: SelectStatement): ITreeSqlRowSet =
        executeQuery(query, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run the query.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query AST representing [SelectStatement].
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement
    ): ITreeSqlRowSet = executeQuery(tempTablesScope, query, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run the query.
     * @param query AST representing [SelectStatement].
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param options additional options used for statement execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        options: TreeSqlExecuteOptions
    ): ITreeSqlRowSet

    /**
     * Run the query with parameters.
     * @param query AST representing [SelectStatement].
     * @param parameterValues host parameter values required by query execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        query: SelectStatement,
        parameterValues: IHostParameterContainer
    ): ITreeSqlRowSet = executeQuery(query, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run the query with parameters.
     * @param query AST representing [SelectStatement].
     * @param parameterValues host parameter values required by query execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        query: SelectStatement,
        parameterValues: ParameterContainer
    ): ITreeSqlRowSet = executeQuery(query, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run the query with parameters.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query parsed query tree - AST of [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: IHostParameterContainer
    ): ITreeSqlRowSet

    /**
     * Run the query with parameters.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query parsed query tree - AST of [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterContainer
    ): ITreeSqlRowSet

    /**
     * Run the query with parameters.
     * @param query AST representing [SelectStatement].
     * @param parameterValues host parameter values required by query execution.
     * @param options additional options used for statement execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        query: SelectStatement,
        parameterValues: IHostParameterContainer,
        options: TreeSqlExecuteOptions
    ): ITreeSqlRowSet = executeQuery(
        null, EmptyTempTablesScope, query, parameterValues, options.namespaceContext, options.ownerContext,
        options.cacheUsage, options.cursorUsage
    )

    /**
     * Run the query with parameters.
     * @param query parsed query tree - AST of [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param options additional options used for statement execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        query: SelectStatement,
        parameterValues: ParameterContainer,
        options: TreeSqlExecuteOptions
    ): ITreeSqlRowSet = executeQuery(
        null, EmptyTempTablesScope, query, parameterValues, options.namespaceContext, options.ownerContext,
        options.cacheUsage, options.cursorUsage
    )

    /**
     * Run the query with parameters.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query parsed query tree - AST of [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param options additional options used for statement execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: IHostParameterContainer,
        options: TreeSqlExecuteOptions
    ): ITreeSqlRowSet

    /**
     * Run the query with parameters.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query parsed query tree - AST of [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param options additional options used for statement execution.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterContainer,
        options: TreeSqlExecuteOptions
    ): ITreeSqlRowSet

    /**
     * Run manipulation statement.
     * @param operator AST representing [IDmlStatement].
     * @return the amount of inserted, updated, and deleted rows by the statement.
     */
    fun executeDml(
        operator: IDmlStatement
    ): Int = executeDml(operator, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run manipulation statement.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param operator AST representing (manipulation) [IDmlStatement].
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement
    ): Int = executeDml(tempTablesScope, operator, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run manipulation statement.
     * @param operator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        operator: IDmlStatement,
        parameterValues: IHostParameterContainer
    ): Int = executeDml(operator, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run manipulation statement.
     * @param operator AST representing (manipulation) [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        operator: IDmlStatement,
        parameterValues: ParameterContainer
    ): Int = executeDml(operator, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run manipulation statement.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param operator AST representing (manipulation) [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: IHostParameterContainer
    ): Int = executeDml(tempTablesScope, operator, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run manipulation statement.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param operator AST representing (manipulation) [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: ParameterContainer
    ): Int = executeDml(tempTablesScope, operator, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Run manipulation statement.
     * @param operator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     * @param options additional options used for statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: IHostParameterContainer,
        options: TreeSqlExecuteOptions
    ): Int = executeDml(
        tempTablesScope, operator, parameterValues, options.namespaceContext, options.ownerContext, options.cacheUsage
    )

    /**
     * Run manipulation statement.
     * @param operator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     * @param options additional options used for statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: ParameterContainer,
        options: TreeSqlExecuteOptions
    ): Int = executeDml(
        tempTablesScope, operator, parameterValues, options.namespaceContext, options.ownerContext, options.cacheUsage
    )

    /**
     * Run manipulation statement without parameters.
     * @param dmlOperators AST representing [IDmlStatement].
     */
    fun executeDmlBatch(dmlOperators: List<IDmlStatement>)

    /**
     * Run manipulation statement with empty temporary scopes.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param dmlOperators dmlOperators AST representing [IDmlStatement].
     */
    fun executeDmlBatch(tempTablesScope: ITreeSqlTempTablesScope, dmlOperators: List<IDmlStatement>)

    /**
     * Run manipulation statement with evaluated parameter values.
     * @param dmlOperator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     */
    fun executeDmlBatch(dmlOperator: IDmlStatement, parameterValues: List<IHostParameterContainer>)

    /**
     * Run manipulation statement with evaluated parameter values.
     * @param dmlOperator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     */
    fun executeDmlBatchBase(dmlOperator: IDmlStatement, parameterValues: List<ParameterContainer>)

    /**
     * Run manipulation statement with evaluated parameter values.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param dmlOperator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     */
    fun executeDmlBatch(
        tempTablesScope: ITreeSqlTempTablesScope, dmlOperator: IDmlStatement,
        parameterValues: List<IHostParameterContainer>
    )

    /**
     * Run manipulation statement with evaluated parameter values.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param dmlOperator AST representing [IDmlStatement].
     * @param parameterValues host parameter values required by statement execution.
     */
    fun executeDmlBatchBase(
        tempTablesScope: ITreeSqlTempTablesScope, dmlOperator: IDmlStatement,
        parameterValues: List<ParameterContainer>
    )

    /**
     * Run temporary table management statement (DDL).
     * @param tempTablesScope temporary tables context in which command should be executed.
     * @param ownerContext the context owner for whose operation is run or null if not applicable.
     * @param statement a temporary table management statement.
     */
    fun executeTempTableDdl(
        tempTablesScope: ITreeSqlTempTablesScope, ownerContext: OwnerContext?, statement: ITempTableDdlStatement,
        parameterValues: ParameterContainer
    )

    /**
     * Run the query.
     * @param query AST representing [SelectStatement].
     * @param options additional options used for statement execution.
     * @return a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        query: SelectStatement,
        options: TreeSqlExecuteOptions
    ): ITreeSqlRowSet

    /**
     * Run the compiled query with presently available result caches.
     * @param valueBasedSourceServices value-based source services for current query or null if unsupported.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query AST representing [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param namespaceContext namespace context to use when resolving type references in the query.
     * @param useCache whether intermediate results caches (e.g., caches of temporary table management statements)
     *  should be used during execution of current statement.
     * @param ownerContext the context owner for whose operation is run.
     * @param cursorUsage miscellaneous information to specify current context meant to adapt processing.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
        cursorUsage: TreeSqlCursorUsage
    ): ITreeSqlRowSet

    /**
     * Run the compiled query with presently available result caches.
     * @param valueBasedSourceServices value-based source services for current query or null if unsupported.
     * @param tempTablesScope temporary tables context in which current query is run.
     * @param query AST representing [SelectStatement].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param namespaceContext namespace context to use when resolving type references in the query.
     * @param useCache whether intermediate results caches (e.g., caches of temporary table management statements)
     *  should be used during execution of current statement.
     * @param ownerContext the context owner for whose operation is run.
     * @param cursorUsage miscellaneous information to specify current context meant to adapt processing.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeQuery(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
        cursorUsage: TreeSqlCursorUsage
    ): ITreeSqlRowSet

    /**
     * Run manipulation statement (DML).
     * @param operator the statement to execute.
     * @param options additional options used for statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        operator: IDmlStatement,
        options: TreeSqlExecuteOptions
    ): Int

    /**
     * Run manipulation statement (DML).
     * @param operator the statement to execute.
     * @param options additional options used for statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        options: TreeSqlExecuteOptions
    ): Int

    /**
     * Run manipulation statement (DML) with parameters.
     * @param operator the statement to execute.
     * @param parameterValues host parameter values required by statement execution.
     * @param options additional options used for statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        operator: IDmlStatement,
        parameterValues: IHostParameterContainer,
        options: TreeSqlExecuteOptions
    ): Int

    /**
     * Run manipulation statement (DML) with parameters.
     * @param operator the statement to execute.
     * @param parameterValues host parameter values required by statement execution.
     * @param options additional options used for statement execution.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        operator: IDmlStatement,
        parameterValues: ParameterContainer,
        options: TreeSqlExecuteOptions
    ): Int

    /**
     * Run manipulation statement (DML) with parameters.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param operator AST representing [IDmlStatement]
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param namespaceContext namespace context to use when resolving type references in the statement.
     * @param ownerContext the context owner for whose operation is run or null if not applicable.
     * @param useCache whether intermediate results caches (e.g., caches of temporary table management statements)
     *  should be used during execution of current statement.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage
    ): Int

    /**
     * Run manipulation statement (DML) with parameters.
     * @param tempTablesScope temporary tables context in which manipulation is run.
     * @param operator AST representing [IDmlStatement]
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param namespaceContext namespace context to use when resolving type references in the statement.
     * @param ownerContext the context owner for whose operation is run or null if not applicable.
     * @param useCache whether intermediate results caches (e.g., caches of temporary table management statements)
     *  should be used during execution of current statement.
     * @return the amount of inserted, updated, and deleted rows.
     */
    fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: ParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage
    ): Int

    /**
     * Runs the compiled query with presently available result caches.
     * @param valueBasedSourceServices value-based source services for current query or null if unsupported.
     * @param tempTablesScope maintains the temporary tables used in current query or null if the statement does not
     *  use temporary tables.
     * @param batch AST representing [Batch].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param namespaceContext namespace context to use when resolving type references in the query.
     * @param ownerContext the context owner for whose operation is run.
     * @param useCache whether intermediate results caches (e.g., caches of temporary table management statements)
     *  should be used during execution of current statement.
     * @param restrictDml restricts DML statements working with non-temporary tables.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeBatch(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope?,
        batch: Batch,
        parameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        restrictDml: Boolean,
        useCache: TreeSqlCacheUsage
    ): ITreeSqlRowSet

    /**
     * Runs the compiled query with presently available result caches.
     * @param valueBasedSourceServices value-based source services for current query or null if unsupported.
     * @param tempTablesScope maintains the temporary tables used in current query or null if the statement does not
     *  use temporary tables.
     * @param batch AST representing [Batch].
     * @param parameterValues parameter name to parameter value mapping for parameters marked by query.
     * @param namespaceContext namespace context to use when resolving type references in the query.
     * @param ownerContext the context owner for whose operation is run.
     * @param useCache whether intermediate results caches (e.g., caches of temporary table management statements)
     *  should be used during execution of current statement.
     * @param restrictDml restricts DML statements working with non-temporary tables.
     * @return result set - a result of query - [ITreeSqlRowSet].
     */
    fun executeBatch(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope?,
        batch: Batch, parameterValues: ParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        restrictDml: Boolean,
        useCache: TreeSqlCacheUsage
    ): ITreeSqlRowSet
}
