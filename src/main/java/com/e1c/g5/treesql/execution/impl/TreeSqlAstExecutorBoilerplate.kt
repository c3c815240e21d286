/*
 * Adapts the many ITreeSqlAstExecutor overloads onto one TreeSqlAstExecutorCore. Shorter overloads
 * fill in defaults and pass control to fuller ones: EmptyTempTablesScope, empty parameter
 * containers, TreeSqlExecuteOptions.DEFAULT and a null value-based source service. Every parameter
 * container this class hands to the core first goes through one shared ParametersPreparer. It is
 * prepared against the temp-table scope the core will actually run with. Only executeBatch may
 * make its own scope: it takes an implicit one from the core when the caller passes none, and
 * closes it afterwards.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlAstExecutor
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.TreeSqlCursorUsage
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

internal class TreeSqlAstExecutorBoilerplate(
    private val executorCore: TreeSqlAstExecutorCore,
    langAlias: LangAlias,
    baseValueConverter: BaseValueConverter<IG5Type>,
    accessControl: IAccessControl,
) : ITreeSqlAstExecutor {

    /**
     * Built once from the three constructor arguments, which are kept nowhere else, and reused by
     * every call. Each prepare call gets the scope the statement runs in, for example
     * EmptyTempTablesScope for the scope-less overloads.
     */
    private val parametersPreparer = ParametersPreparer(langAlias, baseValueConverter, accessControl)

    /**
     * Runs with no parameters through the host-container overload further down, which unpacks the
     * options and passes a null value-based source service.
     */
    override fun executeQuery(tempTablesScope: ITreeSqlTempTablesScope, query: SelectStatement, options: TreeSqlExecuteOptions): ITreeSqlRowSet =
        executeQuery(tempTablesScope, query, HostParameterContainer.empty(), options)

    /**
     * With neither scope nor parameters, this step adds an empty host container and the next
     * overload adds EmptyTempTablesScope.
     */
    override fun executeDml(operator: IDmlStatement, options: TreeSqlExecuteOptions): Int =
        executeDml(operator, HostParameterContainer.empty(), options)

    /**
     * Keeps the caller's scope and only supplies an empty host parameter container.
     */
    override fun executeDml(tempTablesScope: ITreeSqlTempTablesScope, operator: IDmlStatement, options: TreeSqlExecuteOptions): Int =
        executeDml(tempTablesScope, operator, HostParameterContainer.empty(), options)

    /**
     * Scope-less DML runs in EmptyTempTablesScope, never in an implicit scope from the core the
     * way executeBatch can.
     */
    override fun executeDml(operator: IDmlStatement, parameterValues: IHostParameterContainer, options: TreeSqlExecuteOptions): Int =
        executeDml(EmptyTempTablesScope, operator, parameterValues, options)

    override fun executeDml(operator: IDmlStatement, parameterValues: ParameterContainer, options: TreeSqlExecuteOptions): Int =
        executeDml(EmptyTempTablesScope, operator, parameterValues, options)

    /**
     * The two six-argument overloads differ only in container type. Each turns its container into
     * a ParameterMetaContainer prepared against the same tempTablesScope before calling the
     * private overload.
     */
    override fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
    ) = executeDml(tempTablesScope, operator, parametersPreparer.prepare(parameterValues, tempTablesScope), namespaceContext, ownerContext, useCache)

    override fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: ParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
    ) = executeDml(tempTablesScope, operator, parametersPreparer.prepare(parameterValues, tempTablesScope), namespaceContext, ownerContext, useCache)

    /**
     * Single path to the core for one DML statement. It always passes null for the value-based
     * source services and false for needUpdateImplicitTempTableSourceObjects, and returns the
     * core's Int result unchanged.
     */
    private fun executeDml(
        tempTablesScope: ITreeSqlTempTablesScope,
        operator: IDmlStatement,
        parameterValues: ParameterMetaContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
    ): Int =
        executorCore.executeDml(
            null,
            tempTablesScope,
            operator,
            parameterValues,
            namespaceContext,
            ownerContext,
            needUpdateImplicitTempTableSourceObjects = false,
            useCache = useCache,
        )

    /**
     * Runs each statement as a separate call, in list order and without parameters. An empty list
     * does nothing, and an exception from one statement stops the rest, leaving the earlier ones
     * already run.
     */
    override fun executeDmlBatch(dmlOperators: List<IDmlStatement>) =
        dmlOperators.forEach { executeDml(it) }

    /**
     * Same as above, but every statement runs in the given scope instead of one chosen per call.
     */
    override fun executeDmlBatch(tempTablesScope: ITreeSqlTempTablesScope, dmlOperators: List<IDmlStatement>) =
        dmlOperators.forEach { executeDml(tempTablesScope, it) }

    /**
     * Unlike the list-of-statements overloads, this sends one statement to the core once, together
     * with a list of parameter sets. Each set is prepared separately, in order, against
     * EmptyTempTablesScope, so three host containers become three ParameterMetaContainers.
     */
    override fun executeDmlBatch(dmlOperator: IDmlStatement, parameterValues: List<IHostParameterContainer>) =
        executorCore.executeDmlBatchBase(
            valueBasedSourceServices = null,
            tempTablesScope = EmptyTempTablesScope,
            dmlOperator = dmlOperator,
            parameterValues = parameterValues.map { parametersPreparer.prepare(it, EmptyTempTablesScope) },
        )

    /**
     * Scope-less form of the ParameterContainer batch below, run in EmptyTempTablesScope.
     */
    override fun executeDmlBatchBase(dmlOperator: IDmlStatement, parameterValues: List<ParameterContainer>) =
        executeDmlBatchBase(EmptyTempTablesScope, dmlOperator, parameterValues)

    /**
     * All parameter sets are prepared before the single core call, so if preparing any set throws,
     * the core is not called at all.
     */
    override fun executeDmlBatch(
        tempTablesScope: ITreeSqlTempTablesScope,
        dmlOperator: IDmlStatement,
        parameterValues: List<IHostParameterContainer>,
    ) = executorCore.executeDmlBatchBase(
        valueBasedSourceServices = null,
        tempTablesScope = tempTablesScope,
        dmlOperator = dmlOperator,
        parameterValues = parameterValues.map { parametersPreparer.prepare(it, tempTablesScope) },
    )

    /**
     * Same path as the host-container batch above, for plain ParameterContainer sets.
     */
    override fun executeDmlBatchBase(
        tempTablesScope: ITreeSqlTempTablesScope,
        dmlOperator: IDmlStatement,
        parameterValues: List<ParameterContainer>,
    ) = executorCore.executeDmlBatchBase(
        valueBasedSourceServices = null,
        tempTablesScope = tempTablesScope,
        dmlOperator = dmlOperator,
        parameterValues = parameterValues.map { parametersPreparer.prepare(it, tempTablesScope) },
    )

    /**
     * The namespace context is always SystemNamespaceContext here, because this overload takes
     * none from the caller.
     */
    override fun executeTempTableDdl(
        tempTablesScope: ITreeSqlTempTablesScope,
        ownerContext: OwnerContext?,
        statement: ITempTableDdlStatement,
        parameterValues: ParameterContainer,
    ) = executorCore.executeTempTableDdl(
        tempTablesScope = tempTablesScope,
        namespaceContext = SystemNamespaceContext,
        ownerContext = ownerContext,
        statement = statement,
        parameterValues = parametersPreparer.prepare(parameterValues, tempTablesScope)
    )

    override fun executeBatch(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope?,
        batch: Batch,
        parameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        restrictDml: Boolean,
        useCache: TreeSqlCacheUsage,
    ): ITreeSqlRowSet {
        // Either the caller's scope or, when that is null, an implicit scope the core builds for
        // this batch.
        val actualTempTablesScope = getBatchTempTableScope(batch, tempTablesScope)
        // takeIf returns the scope only when it was created here, so use closes only an implicit
        // scope. It closes it even if preparing parameters or executing throws. A caller's scope
        // reaches use as null and stays open. Parameters are prepared inside the block against the
        // scope actually used.
        return actualTempTablesScope.takeIf { tempTablesScope == null }.use { executorCore.executeBatch(
            valueBasedSourceServices = valueBasedSourceServices,
            tempTablesScope = actualTempTablesScope,
            batch = batch,
            parameters = parametersPreparer.prepare(parameterValues, actualTempTablesScope),
            namespaceContext = namespaceContext,
            ownerContext = ownerContext,
            restrictDml = restrictDml,
            useCache = useCache,
        ) }
    }

    /**
     * Same flow as the host-container executeBatch above; only the parameter container type
     * differs.
     */
    override fun executeBatch(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope?,
        batch: Batch,
        parameterValues: ParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        restrictDml: Boolean,
        useCache: TreeSqlCacheUsage,
    ): ITreeSqlRowSet {
        val actualTempTablesScope = getBatchTempTableScope(batch, tempTablesScope)
        return actualTempTablesScope.takeIf { tempTablesScope == null }.use { executorCore.executeBatch(
            valueBasedSourceServices = valueBasedSourceServices,
            tempTablesScope = actualTempTablesScope,
            batch = batch,
            parameters = parametersPreparer.prepare(parameterValues, actualTempTablesScope),
            namespaceContext = namespaceContext,
            ownerContext = ownerContext,
            restrictDml = restrictDml,
            useCache = useCache,
        ) }
    }

    // Without an explicit scope the batch runs in an implicit scope from the core, closed when the batch is done
    private fun getBatchTempTableScope(batch: Batch, tempTablesScope: ITreeSqlTempTablesScope?): ITreeSqlTempTablesScope {
        return tempTablesScope
            ?: executorCore.getImplicitBatchScope(batch)
    }

    /**
     * Like the batch paths and unlike the DML ones, this forwards the caller's valueBasedSourceServices to the
     * core.
     */
    override fun executeQuery(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
        cursorUsage: TreeSqlCursorUsage,
    ): ITreeSqlRowSet =
        executorCore.executeQuery(
            valueBasedSourceServices,
            tempTablesScope,
            query,
            parametersPreparer.prepare(parameterValues, tempTablesScope),
            namespaceContext,
            ownerContext,
            useCache = useCache,
            cursorUsage = cursorUsage,
        )

    /**
     * Mirrors the overload above for plain ParameterContainer values. The given scope is used as
     * is and no implicit scope is made.
     */
    override fun executeQuery(
        valueBasedSourceServices: IValueBasedSourceServices?,
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        useCache: TreeSqlCacheUsage,
        cursorUsage: TreeSqlCursorUsage,
    ): ITreeSqlRowSet =
        executorCore.executeQuery(
            valueBasedSourceServices,
            tempTablesScope,
            query,
            parametersPreparer.prepare(parameterValues, tempTablesScope),
            namespaceContext,
            ownerContext,
            useCache = useCache,
            cursorUsage = cursorUsage,
        )

    /**
     * No scope and no parameters, so it uses EmptyTempTablesScope with ParameterContainer.EMPTY.
     * Namespace, owner, cache and cursor usage come from the options.
     */
    override fun executeQuery(query: SelectStatement, options: TreeSqlExecuteOptions): ITreeSqlRowSet =
        executeQuery(
            null,
            EmptyTempTablesScope,
            query,
            ParameterContainer.EMPTY,
            options.namespaceContext,
            options.ownerContext,
            useCache = options.cacheUsage,
            cursorUsage = options.cursorUsage,
        )

    /**
     * Defaults the options to TreeSqlExecuteOptions.DEFAULT and continues in the options-taking
     * overload below.
     */
    override fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: IHostParameterContainer,
    ) = executeQuery(tempTablesScope, query, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    override fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterContainer,
    ) = executeQuery(tempTablesScope, query, parameterValues, TreeSqlExecuteOptions.DEFAULT)

    /**
     * Unpacks the options into the full overload. This form has no way to pass value-based source
     * services, so they are always null here.
     */
    override fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: IHostParameterContainer,
        options: TreeSqlExecuteOptions,
    ): ITreeSqlRowSet =
        executeQuery(
            null,
            tempTablesScope,
            query,
            parameterValues,
            options.namespaceContext,
            options.ownerContext,
            useCache = options.cacheUsage,
            cursorUsage = options.cursorUsage,
        )

    override fun executeQuery(
        tempTablesScope: ITreeSqlTempTablesScope,
        query: SelectStatement,
        parameterValues: ParameterContainer,
        options: TreeSqlExecuteOptions,
    ): ITreeSqlRowSet =
        executeQuery(
            null,
            tempTablesScope,
            query,
            parameterValues,
            options.namespaceContext,
            options.ownerContext,
            useCache = options.cacheUsage,
            cursorUsage = options.cursorUsage,
        )
}
