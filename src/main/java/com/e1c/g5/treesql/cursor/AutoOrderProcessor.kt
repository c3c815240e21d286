/*
 * Completes a cursor order so that it covers every field the query selects, appending each
 * selected expression that the given order does not already name as an ascending item. It builds a
 * TreeSqlDomainFacility from the constructor's dependencies on each call and runs its initial
 * transformer over a copy of the select. Order expressions and the transformed select-list
 * expressions are then compared by their generated text in lower case. The copy is made with
 * deepCopy, so sourceSelect itself is not transformed.
 */
package com.e1c.g5.treesql.cursor

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.FakeParameterCachingBoundContainer
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import java.util.IdentityHashMap
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.text.Collator

/**
 * Completes the order of a query so that it is total: adds the fields the query selects that the given order does
 * not mention (the AUTOORDER of a cursor).
 */
class AutoOrderProcessor(
    private val collator: Collator,
    private val typesMapping: ITypesMapping,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val dbTypeRegistry: IDbTypeRegistry,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    private val viewProvider: IViewProvider,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    private val accessControl: IAccessControl,
    private val langAlias: LangAlias,
    private val supportEngineerMode: Boolean,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val functionRegistry: IFunctionRegistry,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val beginOfWeek: DayOfWeek,
    private val isV8: Boolean,
) {
    /**
     * Returns [sourceOrder] followed by order items for the fields of [sourceSelect] that it does not mention.
     */
    fun expandAutoOrder(sourceSelect: SelectStatement, sourceOrder: List<OrderItem>): List<OrderItem> {
        // The transformer below rewrites the statement it is given, so it runs on this copy. The
        // returned items take further copies, so they share no nodes with this tree.
        val select = sourceSelect.deepCopy()
        // The arguments are positional, so their order must match the facility's constructor. Only
        // the dependencies come from the processor; the literal flags and nulls are fixed here.
        val facility = TreeSqlDomainFacility(
            collator, langAlias, UserNamespaceContext, null, supportEngineerMode, textGeneratorFactory, typesMapping,
            dbTypeRegistry, typeMirrorRegistry, externalConnectionsManager, baseValueConverter, false, viewProvider,
            virtualViewProcessingProvider, accessControl, fieldExpressionProvider, false, false, functionRegistry, null,
            IdentityHashMap(), null, false, true, true, beginOfWeek, isV8
        )
        // The context gets fresh, empty parameter and sub-expression containers and the fake
        // binding containers. Only its effect on select matters, and the context itself is not
        // kept.
        TreeSqlDomainFacility.Context(
            facility, select, ParameterMetaContainer(), ExternalSubExpressionsContainer(), DerivativeParameterContainer(),
            FakeValueValidatorBindingContainer, FakeParameterCachingBoundContainer, LinkedHashSet(), LinkedHashSet()
        ).initialTransformer.transform(select)
        // Keys are generated text in lower case, so expressions whose text differs only in case
        // count as one. Duplicate order items give one key, but sourceOrder is still returned
        // unchanged.
        val mentioned = sourceOrder.mapTo(HashSet()) { text(it.expression) }
        // Only the first union part's select list is read, and items that are not
        // ExpressionSelectListItem are skipped. add returns false for a text already present,
        // which drops both mentioned fields and repeats. Example: order [b DESC] with select a, b,
        // a gives [b DESC, a ASC].
        return sourceOrder + select.unionParts[0].selectList.filterIsInstance<ExpressionSelectListItem>()
            .filter { mentioned.add(text(it.expression)) }.map { OrderItem(it.expression.deepCopy(), OrderDirection.ASC) }
    }

    /** The text of [expression], in lower case, by which order items are told apart. */
    private fun text(expression: IExpression): String =
        QueryStringBuilder().also { textGeneratorFactory(it).generate(expression) }.toString().lowercase()
}
