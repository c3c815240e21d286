/*
 * Provides query helpers that do not involve temp table managers: auto-order expansion, cursor
 * conditions and parameter type deduction for a query text. Auto-order expansion is passed to an
 * AutoOrderProcessor built once at construction. Cursor conditions come from CursorBuilder with
 * nulls ordered first. Type deduction parses the text as a batch and runs each statement through a
 * fresh domain context, in the order transform, validate, deduce. It merges each parameter's type
 * mirrors across statements and keeps a temp table view provider in step with the temp tables that
 * earlier statements create or drop.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DeducedTypes
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.FakeParameterCachingBoundContainer
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.ParameterType
import com.e1c.g5.treesql.ParameterTypeDeducer
import com.e1c.g5.treesql.SingleValueParameterType
import com.e1c.g5.treesql.ValueListParameterType
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.cursor.AutoOrderProcessor
import com.e1c.g5.treesql.cursor.CursorBuilder
import com.e1c.g5.treesql.cursor.CursorDirection
import com.e1c.g5.treesql.cursor.NullsOrder
import com.e1c.g5.treesql.cursor.OrderItem
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.execution.ITreeSqlExecutorUtils
import com.e1c.g5.treesql.execution.impl.temp.EmptyTreeSqlTempTablesManagerInternal
import com.e1c.g5.treesql.execution.impl.temp.getTransientViewProvider
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.DumbTempTablesViewProvider
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.parser.api.ITreeSqlParserFactory
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.text.Collator
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class TreeSqlExecutorUtils(
    private val collator: Collator,
    private val typesMapping: ITypesMapping,
    private val dbTypeRegistry: IDbTypeRegistry,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    baseViewProvider: IViewProvider,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    accessControl: IAccessControl,
    private val langAlias: LangAlias,
    private val supportEngineerMode: Boolean,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val functionRegistry: IFunctionRegistry,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val parserFactory: ITreeSqlParserFactory,
    private val beginOfWeek: DayOfWeek,
    private val isV8: Boolean
) : ITreeSqlExecutorUtils {

    private val namespaceContext = UserNamespaceContext
    /**
     * Nothing in this class assigns this, so it stays null; the parser then gets no owner name and
     * the domain facility gets a null owner context.
     */
    private var ownerContext: OwnerContext? = null

    /**
     * Wraps the base provider with an empty temp tables manager and scope. Both the auto-order
     * processor and deduceParameterTypes read views through this provider, not through
     * baseViewProvider directly.
     */
    private val viewProvider: IViewProvider = getTransientViewProvider(
        baseViewProvider,
        EmptyTreeSqlTempTablesManagerInternal,
        EmptyTempTablesScope,
        externalConnectionsManager
    )

    /**
     * Built once per instance with the constructor's access control, whereas deduceParameterTypes
     * uses AllAccess.
     */
    private val autoOrderProcessor = AutoOrderProcessor(
        collator,
        typesMapping,
        typeMirrorRegistry,
        externalConnectionsManager,
        dbTypeRegistry,
        baseValueConverter,
        viewProvider,
        virtualViewProcessingProvider,
        accessControl,
        langAlias,
        supportEngineerMode,
        fieldExpressionProvider,
        functionRegistry,
        this.textGeneratorFactory,
        beginOfWeek,
        isV8
    )


    override fun expandAutoOrder(sourceSelect: SelectStatement, sourceOrder: List<OrderItem>): List<OrderItem> {
        return autoOrderProcessor.expandAutoOrder(sourceSelect, sourceOrder)
    }

    override fun createCursorCondition(
        order: List<OrderItem>,
        currentValues: List<ConstantExpression>,
        direction: CursorDirection,
        includeCurrent: Boolean
    ): List<IExpression> {
        // Nulls are always treated as sorting first, so the conditions match only a select ordered
        // that way; the result holds the conditions CursorBuilder returns, for the given direction
        // and the includeCurrent flag.
        return CursorBuilder.createCursorCondition(
            typeMirrorRegistry,
            baseValueConverter,
            NullsOrder.First,
            order,
            currentValues,
            direction,
            includeCurrent
        )
    }

    /**
     * Returns host-type sets per parameter with no namespace, in the order the parameters were
     * first met; a parameter used as a list in any statement of the batch becomes a
     * ValueListParameterType.
     */
    override fun deduceParameterTypes(query: String): Map<ShortName, ParameterType> {
        // The parsed root is cast to Batch, so a parse result of any other node type fails here
        // with a ClassCastException.
        val batch = parserFactory.create(typeMirrorRegistry, namespaceContext, ownerContext?.ownerName, langAlias, false, false)
            .parseBatch(query)
            .nodeInfo
            .node as Batch


        // One provider serves the whole batch and is changed as statements run. Each statement
        // therefore sees only the temp tables created, and not yet dropped, by the statements
        // before it.
        val tempTablesViewProvider =
            DumbTempTablesViewProvider.create(viewProvider, false)

        // Shared by every statement's context. It uses AllAccess, so deduction never rejects a
        // query for missing rights.
        val domainFacility = TreeSqlDomainFacility(
            collator,
            langAlias,
            namespaceContext,
            ownerContext,
            supportEngineerMode,
            textGeneratorFactory,
            typesMapping,
            dbTypeRegistry,
            typeMirrorRegistry,
            externalConnectionsManager,
            baseValueConverter,
            false,
            tempTablesViewProvider,
            virtualViewProcessingProvider,
            AllAccess,
            fieldExpressionProvider,
            false,
            false,
            functionRegistry,
            null,
            IdentityHashMap(),
            null,
            false,
            true, true, beginOfWeek, false
        )

        // Keyed by parameter name. Each entry is the union of the mirrors found in all statements,
        // plus a list flag that is set once any statement uses the parameter as a list.
        val parameterTypeMirrors = mutableMapOf<ShortName, DeducedTypes<MutableSet<TypeMirror>>>()
        for (statement in batch.statements) {
            // Each statement gets fresh containers. The validator and caching-bound containers are
            // the fake ones, because deduction keeps nothing they would collect.
            val domainContext = TreeSqlDomainFacility.Context(
                domainFacility, statement, ParameterMetaContainer(), ExternalSubExpressionsContainer(),
                DerivativeParameterContainer(), FakeValueValidatorBindingContainer, FakeParameterCachingBoundContainer,
                LinkedHashSet(), LinkedHashSet()
            )

            // The transform must run before validation and deduction, which both read the
            // transformed statement.
            domainContext.initialTransformer.transform(statement)
            domainContext.astValidator.validate(statement)

            for ((key, value) in ParameterTypeDeducer(
                langAlias,
                namespaceContext,
                functionRegistry,
                tempTablesViewProvider,
                domainContext.typeCalculator,
                domainContext.mainTypeSystemContext
            ).deduceParameterTypes(statement)
            ) {
                // Example: if P is deduced as a number in the first statement and as a list of
                // strings in the second, it ends with both mirrors and isList true.
                updateTypes(parameterTypeMirrors, key, value)
            }
            // Keep the temp table views in step with the statements seen so far
            if (statement is SelectStatement) {
                // A SELECT that fills a temp table registers its view just like CREATE TEMP TABLE,
                // so later statements can refer to that table.
                if (statement.isTempTableCreation) {
                    tempTablesViewProvider.addView(
                        domainContext.tableLinker.getTempTableView(
                            domainContext.mainTypeSystemContext,
                            statement
                        ),
                        statement.position
                    )
                }
            } else if (statement is CreateTempTableStatement) {
                tempTablesViewProvider.addView(
                    domainContext.tableLinker.getTempTableView(
                        domainContext.mainTypeSystemContext,
                        statement, false
                    ),
                    statement.position
                )
            } else if (statement is DropStatement) {
                // Removing the view by name means later statements in the batch no longer resolve
                // the dropped table.
                tempTablesViewProvider.removeView(statement.tempTableName.value)
            }
        }
        // LinkedHashMap keeps the first-seen order built up in parameterTypeMirrors.
        val retTypes: MutableMap<ShortName, ParameterType> = LinkedHashMap()
        for ((key, value) in parameterTypeMirrors) {
            // Only parameters without a namespace are reported
            if (key.namespace.isNotEmpty()) {
                continue
            }
            // Several mirrors may share one host type; collecting them into a set keeps each host
            // type once.
            val hostTypes = value.types
                .asSequence()
                .map { typeMirrorRegistry.getHostType(it) }
                .toSet()
            // The list flag alone decides the wrapper; the same host set is used either way.
            val type: ParameterType = if (value.isList) ValueListParameterType(hostTypes)
            else SingleValueParameterType(hostTypes)
            retTypes[key] = type
        }
        return retTypes
    }

    /**
     * Merges one statement's deduction for key into the accumulated map, creating an empty
     * insertion-ordered entry on first sight.
     */
    private fun updateTypes(
        parameterTypeMirrors: MutableMap<ShortName, DeducedTypes<MutableSet<TypeMirror>>>, key: ShortName,
        value: DeducedTypes<out Set<TypeMirror>>
    ) {
        val currentTypes = parameterTypeMirrors.computeIfAbsent(
            key
        ) { DeducedTypes(LinkedHashSet()) }
        // The flag only ever goes from false to true, so a later single-value use never undoes an
        // earlier list use.
        if (value.isList) {
            currentTypes.isList = true
        }
        currentTypes.types.addAll(value.types)
    }
}
