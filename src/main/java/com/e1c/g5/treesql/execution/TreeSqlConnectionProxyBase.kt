/*
 * Implements the TreeSql connection interface by forwarding every member to the connection that a
 * stored supplier function returns, calling that supplier again on each call and each property
 * read. A descendant must register the supplier exactly once through setConnectionSupplier before
 * any member is used. No connection, transaction or temp-table state is kept here; all of it lives
 * in whatever connection the supplier yields at the moment of the call. The overrides are not
 * final, so a descendant can override selected members while the rest keep passing through
 * unchanged.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ParameterType
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.cursor.CursorDirection
import com.e1c.g5.treesql.cursor.OrderItem
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.execution.bulk.IBulkExecutor
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * A base class for proxies of [ITreeSqlConnection] objects, delegating all the methods by default.
 * Descendants are required to call [setConnectionSupplier] once.
 */
internal open class TreeSqlConnectionProxyBase : ITreeSqlConnection {

    /**
     * Holds the function, not a connection, so every member reaches the connection through it at
     * call time. Being lateinit, any member used before setConnectionSupplier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var connectionSupplier: () -> ITreeSqlConnection

    /**
     * Must be called once, before the proxy is used; it is the only way the supplier is ever
     * assigned.
     */
    fun setConnectionSupplier(connectionSupplier: () -> ITreeSqlConnection) {
        // A second call fails here with IllegalStateException, so once set, the supplier cannot be
        // replaced.
        check(!this::connectionSupplier.isInitialized)
        this.connectionSupplier = connectionSupplier
    }

    /**
     * Closing acts only on the connection the supplier returns now; the proxy has nothing of its
     * own to release. isClosed calls the supplier again, so it reports the state of whatever
     * connection comes back on that call.
     */
    override fun close() = connectionSupplier.invoke().close()
    override val isClosed get() = connectionSupplier.invoke().isClosed

    /**
     * Expression-bodied overrides take their return type from the forwarded call, so each result
     * reaches the caller exactly as the target produced it. A null ownerContext is passed on as
     * null.
     */
    override fun executeQuery(query: String, namespaceContext: INamespaceContext,
                              ownerContext: OwnerContext?) =
        connectionSupplier.invoke().executeQuery(query, namespaceContext, ownerContext)

    /**
     * This form differs from the one above only by carrying host parameter values, which go to the
     * target untouched.
     */
    override fun executeQuery(query: String, hostParameterValues: IHostParameterContainer,
                              namespaceContext: INamespaceContext,
                              ownerContext: OwnerContext?) =
        connectionSupplier.invoke().executeQuery(query, hostParameterValues, namespaceContext,
            ownerContext)

    /**
     * The statement and options are forwarded as given; this overload names no temp-tables scope.
     */
    override fun executeDml(operator: IDmlStatement, options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeDml(operator, options)

    /**
     * The scope argument is handed to the target, which decides which temporary tables the
     * statement can see.
     */
    override fun executeDml(tempTablesScope: ITreeSqlTempTablesScope, operator: IDmlStatement,
                            options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeDml(tempTablesScope, operator, options)

    /**
     * The IHostParameterContainer form; the ParameterContainer form is the separate overload
     * further down.
     */
    override fun executeDml(operator: IDmlStatement, parameterValues: IHostParameterContainer,
                            options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeDml(operator, parameterValues, options)

    /**
     * All six arguments are passed in the same order, including the cache-usage choice.
     */
    override fun executeDml(tempTablesScope: ITreeSqlTempTablesScope, operator: IDmlStatement,
                            parameterValues: IHostParameterContainer,
                            namespaceContext: INamespaceContext, ownerContext: OwnerContext?,
                            useCache: TreeSqlCacheUsage) =
        connectionSupplier.invoke().executeDml(tempTablesScope, operator, parameterValues,
            namespaceContext, ownerContext, useCache)

    /**
     * Text forms of executeDml send the raw operator string on; nothing is parsed here.
     */
    override fun executeDml(operator: String) =
        connectionSupplier.invoke().executeDml(operator)

    override fun executeDml(operator: String, hostParameterValues: IHostParameterContainer) =
        connectionSupplier.invoke().executeDml(operator, hostParameterValues)

    /**
     * The list is passed as the same object, so an empty list reaches the target unchanged.
     */
    override fun executeDmlBatch(dmlOperators: List<IDmlStatement>) =
        connectionSupplier.invoke().executeDmlBatch(dmlOperators)

    override fun executeDmlBatch(tempTablesScope: ITreeSqlTempTablesScope,
                                 dmlOperators: List<IDmlStatement>) =
        connectionSupplier.invoke().executeDmlBatch(tempTablesScope, dmlOperators)

    /**
     * One statement with a list of parameter sets; the list goes to the target as received.
     */
    override fun executeDmlBatch(dmlOperator: IDmlStatement,
                                 parameterValues: List<IHostParameterContainer>) =
        connectionSupplier.invoke().executeDmlBatch(dmlOperator, parameterValues)

    override fun executeDmlBatch(tempTablesScope: ITreeSqlTempTablesScope,
                                 dmlOperator: IDmlStatement,
                                 parameterValues: List<IHostParameterContainer>) =
        connectionSupplier.invoke().executeDmlBatch(tempTablesScope, dmlOperator, parameterValues)

    /**
     * Note the argument order here: scope, owner context, statement, then parameters; the call
     * keeps that order.
     */
    override fun executeTempTableDdl(tempTablesScope: ITreeSqlTempTablesScope,
                                     ownerContext: OwnerContext?,
                                     statement: ITempTableDdlStatement,
                                     parameterValues: ParameterContainer) =
        connectionSupplier.invoke().executeTempTableDdl(tempTablesScope, ownerContext, statement,
            parameterValues)

    /**
     * Temp-table creation, indexing, dropping and truncation all run against the connection
     * returned at that moment, under the given scope.
     */
    override fun createTempTable(tempTablesScope: ITreeSqlTempTablesScope, tableName: LongName,
                                 fields: List<FieldData>) =
        connectionSupplier.invoke().createTempTable(tempTablesScope, tableName, fields)

    override fun createTempTableIndex(tempTablesScope: ITreeSqlTempTablesScope,
                                      indexName: LongName, tableName: LongName,
                                      fields: List<ShortName>) =
        connectionSupplier.invoke().createTempTableIndex(tempTablesScope, indexName, tableName,
            fields)

    override fun dropTempTable(tempTablesScope: ITreeSqlTempTablesScope, tableName: LongName) =
        connectionSupplier.invoke().dropTempTable(tempTablesScope, tableName)

    override fun truncateTempTable(tempTablesScope: ITreeSqlTempTablesScope, tableName: LongName) =
        connectionSupplier.invoke().truncateTempTable(tempTablesScope, tableName)

    /**
     * Cursor helpers are forwarded too, so auto-order expansion and cursor conditions are computed
     * by the target.
     */
    override fun expandAutoOrder(sourceSelect: SelectStatement, sourceOrder: List<OrderItem>) =
        connectionSupplier.invoke().expandAutoOrder(sourceSelect, sourceOrder)

    /**
     * The current values are passed as the same list, and includeCurrent is passed as given.
     */
    override fun createCursorCondition(order: List<OrderItem>,
                                       currentValues: List<ConstantExpression>,
                                       direction: CursorDirection,
                                       includeCurrent: Boolean) =
        connectionSupplier.invoke().createCursorCondition(order, currentValues, direction, includeCurrent)

    /**
     * Parameter type deduction works on the raw query text and is done entirely by the target.
     */
    override fun deduceParameterTypes(query: String) =
        connectionSupplier.invoke().deduceParameterTypes(query)

    /**
     * Transaction queries read the target's state; the proxy records nothing about transactions
     * itself.
     */
    override fun isTransactionStarted() =
        connectionSupplier.invoke().isTransactionStarted()

    override fun isMainTransaction() =
        connectionSupplier.invoke().isMainTransaction()

    override fun isRollbackOnly() =
        connectionSupplier.invoke().isRollbackOnly()

    override fun getTransactionId() =
        connectionSupplier.invoke().getTransactionId()

    /**
     * beginTransaction, commit and rollback each call the supplier anew, so they reach whichever
     * connection it returns on that call.
     */
    override fun beginTransaction() =
        connectionSupplier.invoke().beginTransaction()

    override fun commit() =
        connectionSupplier.invoke().commit()

    override fun rollback() =
        connectionSupplier.invoke().rollback()

    /**
     * The spread operator hands the received array on as separate vararg elements; an empty array
     * stays empty.
     */
    override fun createTempTablesScope(vararg includedScopes: ITreeSqlTempTablesScope) =
        connectionSupplier.invoke().createTempTablesScope(*includedScopes)

    /**
     * This shorter form has no temp-tables scope, value-based source services or batch isolation
     * flag.
     */
    override fun executeArbitraryUserQuery(query: String,
                                           hostParameterValues: IHostParameterContainer,
                                           namespaceContext: INamespaceContext,
                                           ownerContext: OwnerContext?) =
        connectionSupplier.invoke().executeArbitraryUserQuery(query, hostParameterValues,
            namespaceContext, ownerContext)

    /**
     * The nullable scope and services, and the isolateBatch flag, are passed on as received, null
     * included.
     */
    override fun executeArbitraryUserQuery(tempTablesScope: ITreeSqlTempTablesScope?,
                                           query: String,
                                           hostParameterValues: IHostParameterContainer,
                                           namespaceContext: INamespaceContext,
                                           ownerContext: OwnerContext?,
                                           valueBasedSourceServices: IValueBasedSourceServices?,
                                           isolateBatch: Boolean) =
        connectionSupplier.invoke().executeArbitraryUserQuery(tempTablesScope, query,
            hostParameterValues, namespaceContext, ownerContext, valueBasedSourceServices,
            isolateBatch)

    /**
     * Same shape as the IHostParameterContainer overload above; the compile-time type of
     * parameterValues picks which target overload is called.
     */
    override fun executeDml(operator: IDmlStatement, parameterValues: ParameterContainer,
                            options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeDml(operator, parameterValues, options)

    override fun executeDml(tempTablesScope: ITreeSqlTempTablesScope, operator: IDmlStatement,
                            parameterValues: ParameterContainer,
                            namespaceContext: INamespaceContext, ownerContext: OwnerContext?,
                            useCache: TreeSqlCacheUsage) =
        connectionSupplier.invoke().executeDml(tempTablesScope, operator, parameterValues,
            namespaceContext, ownerContext, useCache)


    /**
     * The base batch variants take ParameterContainer lists rather than host containers and are
     * forwarded the same way.
     */
    override fun executeDmlBatchBase(dmlOperator: IDmlStatement,
                                     parameterValues: List<ParameterContainer>) =
        connectionSupplier.invoke().executeDmlBatchBase(dmlOperator, parameterValues)

    override fun executeDmlBatchBase(tempTablesScope: ITreeSqlTempTablesScope,
                                     dmlOperator: IDmlStatement,
                                     parameterValues: List<ParameterContainer>) =
        connectionSupplier.invoke().executeDmlBatchBase(tempTablesScope, dmlOperator,
            parameterValues)

    /**
     * The getter calls the supplier on every read, so the executor is never cached in the proxy.
     */
    override val bulkExecutor get() =
        connectionSupplier.invoke().bulkExecutor

    /**
     * The scoped executor is obtained from the target for the given scope.
     */
    override fun getBulkExecutor(tempTablesScope: ITreeSqlTempTablesScope) =
        connectionSupplier.invoke().getBulkExecutor(tempTablesScope)

    /**
     * The exception is passed to the target, and its return value goes back to the caller.
     */
    override fun substituteRollbackOnlyErrorReason(exception: Exception) =
        connectionSupplier.invoke().substituteRollbackOnlyErrorReason(exception)

    /**
     * Like bulkExecutor, this is looked up again on each read.
     */
    override val interrupter get() =
        connectionSupplier.invoke().interrupter

    /**
     * Full executeQuery form with host parameters; all eight arguments go through in order, the
     * nullable services included.
     */
    override fun executeQuery(valueBasedSourceServices: IValueBasedSourceServices?,
                              tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              parameterValues: IHostParameterContainer,
                              namespaceContext: INamespaceContext, ownerContext: OwnerContext?,
                              useCache: TreeSqlCacheUsage, cursorUsage: TreeSqlCursorUsage) =
        connectionSupplier.invoke().executeQuery(valueBasedSourceServices, tempTablesScope,
            query, parameterValues, namespaceContext, ownerContext, useCache, cursorUsage)

    /**
     * Same eight arguments, but with a ParameterContainer; overload selection follows the
     * parameter's static type.
     */
    override fun executeQuery(valueBasedSourceServices: IValueBasedSourceServices?,
                              tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              parameterValues: ParameterContainer,
                              namespaceContext: INamespaceContext, ownerContext: OwnerContext?,
                              useCache: TreeSqlCacheUsage, cursorUsage: TreeSqlCursorUsage) =
        connectionSupplier.invoke().executeQuery(valueBasedSourceServices, tempTablesScope,
            query, parameterValues, namespaceContext, ownerContext, useCache, cursorUsage)

    /**
     * Options-only query form, with no scope or explicit parameters.
     */
    override fun executeQuery(query: SelectStatement, options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeQuery(query, options)

    /**
     * executeBatch passes restrictDml and the cache choice on as received; both scope and services
     * may be null.
     */
    override fun executeBatch(valueBasedSourceServices: IValueBasedSourceServices?,
                              tempTablesScope: ITreeSqlTempTablesScope?, batch: Batch,
                              parameterValues: IHostParameterContainer,
                              namespaceContext: INamespaceContext, ownerContext: OwnerContext?,
                              restrictDml: Boolean, useCache: TreeSqlCacheUsage) =
        connectionSupplier.invoke().executeBatch(valueBasedSourceServices, tempTablesScope,
            batch, parameterValues, namespaceContext, ownerContext, restrictDml, useCache)

    /**
     * ParameterContainer twin of the batch overload above.
     */
    override fun executeBatch(valueBasedSourceServices: IValueBasedSourceServices?,
                              tempTablesScope: ITreeSqlTempTablesScope?, batch: Batch,
                              parameterValues: ParameterContainer,
                              namespaceContext: INamespaceContext, ownerContext: OwnerContext?,
                              restrictDml: Boolean, useCache: TreeSqlCacheUsage) =
        connectionSupplier.invoke().executeBatch(valueBasedSourceServices, tempTablesScope,
            batch, parameterValues, namespaceContext, ownerContext, restrictDml, useCache)

    /**
     * The scoped query overloads cover options only, parameters only, or both, in either container
     * type.
     */
    override fun executeQuery(tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeQuery(tempTablesScope, query, options)

    override fun executeQuery(tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              parameterValues: IHostParameterContainer) =
        connectionSupplier.invoke().executeQuery(tempTablesScope, query, parameterValues)

    override fun executeQuery(tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              parameterValues: ParameterContainer) =
        connectionSupplier.invoke().executeQuery(tempTablesScope, query, parameterValues)

    /**
     * Both parameters and options are forwarded with the scope and select statement.
     */
    override fun executeQuery(tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              parameterValues: IHostParameterContainer,
                              options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeQuery(tempTablesScope, query, parameterValues,
            options)

    /**
     * Last overload: ParameterContainer with options, forwarded like the rest.
     */
    override fun executeQuery(tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement,
                              parameterValues: ParameterContainer,
                              options: TreeSqlExecuteOptions) =
        connectionSupplier.invoke().executeQuery(tempTablesScope, query, parameterValues,
            options)
}
