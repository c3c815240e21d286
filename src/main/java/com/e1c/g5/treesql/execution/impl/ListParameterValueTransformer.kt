package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression

/**
 * Expands the parameters that hold lists of values: in IN lists into their values, and in
 * comparisons into the expression the parameter value provider builds for them.
 */
internal class ListParameterValueTransformer(
    private val parameterValueProvider: IParameterValueProvider
) {
    /**
     * Returns the replacement of a comparison with a list parameter operand (the second operand is
     * looked at first), or null when neither operand is a list parameter.
     */
    fun transformCompareList(node: CompareExpression): IExpression? {
        // The second operand is checked first, so when both operands are list parameters, the
        // second one is expanded.
        val listParameter = sequenceOf(node.second, node.first)
            .filterIsInstance<ParameterExpression>()
            .firstOrNull { parameterValueProvider.isListParameter(it.name) }
            ?: return null
        // Only one operand is replaced; the provider builds the whole comparison from the node.
        return parameterValueProvider.getListCompareExpression(listParameter.name, node)
    }

    /**
     * Returns the items of an IN list with every list parameter replaced by the expressions of its
     * values, in place; other items are kept as they are.
     */
    fun transformInListOperand(list: List<IExpression>): List<IExpression> =
        list.flatMap {
            // Items keep their order. For example, (1, :p, 2) with :p holding three values becomes
            // five items.
            if (it is ParameterExpression && parameterValueProvider.isListParameter(it.name)) {
                parameterValueProvider.getListExpressions(it.name)
            } else {
                listOf(it)
            }
        }
}
