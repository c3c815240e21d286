package com.e1c.g5.treesql.cursor

import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5rt.types.IG5Type

/**
 * Builds the condition that selects the rows of a cursor before or after its current row.
 */
object CursorBuilder {
    /**
     * Builds the condition as the terms of an OR: the term i holds when the first i - 1 order items equal the
     * current values and the item i is past its current value in [direction]; with [includeCurrent] a last term
     * holds when all items equal the current values. A term that can never hold (nothing is past NULL on the side
     * NULL sorts to) is left out. Every term has its own copies of the order expressions and values.
     *
     * @param nullsOrder where NULL goes in an ascending order
     * @param order the order items
     * @param currentValues the values of the order items at the current row, one per item
     * @param includeCurrent whether the current row itself satisfies the condition
     */
    fun createCursorCondition(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        baseValueConverter: BaseValueConverter<IG5Type>,
        nullsOrder: NullsOrder,
        order: List<OrderItem>,
        currentValues: List<ConstantExpression>,
        direction: CursorDirection,
        includeCurrent: Boolean,
    ): List<IExpression> {
        // The lists are paired by index; currentValues[i] is the value of order[i] at the current
        // row.
        require(order.size == currentValues.size) {
            "${order.size} order items, but ${currentValues.size} current values"
        }
        val terms = mutableListOf<IExpression>()
        // Example: order (a ASC, b ASC), Forward, NULLS FIRST, current (1, 2) give (a > 1) OR (a =
        // 1 AND b > 2), and with includeCurrent also (a = 1 AND b = 2).
        for (index in order.indices) {
            val item = order[index]
            // Moving forward along an ascending item means greater values; each reversal flips it.
            val greater = (item.direction == OrderDirection.ASC) == (direction == CursorDirection.Forward)
            // A skipped term does not stop the loop; later items still get terms with this item's
            // equality among their factors.
            val past = pastCondition(item.expression, currentValues[index], greater, nullsOrder) ?: continue
            val factors = (0 until index).map { equalCondition(order[it].expression, currentValues[it]) } + past
            terms.add(and(factors))
        }
        // With an empty order there are no terms at all, even with includeCurrent.
        if (includeCurrent && order.isNotEmpty()) {
            terms.add(and(order.indices.map { equalCondition(order[it].expression, currentValues[it]) }))
        }
        return terms
    }

    /**
     * `expression` equals `value`, NULL equal to NULL.
     */
    private fun equalCondition(expression: IExpression, value: ConstantExpression): IExpression =
        if (value.value == null) {
            // A comparison with NULL is never true, so a NULL current value is matched with IS
            // NULL.
            IsNullExpression(expression.deepCopy(), false)
        } else {
            CompareExpression(CompareOperator.EQ, expression.deepCopy(), value.deepCopy(), true)
        }

    /**
     * `expression` is past `value` in the order: greater than it when [greater], otherwise less, with NULL placed
     * by [nullsOrder]; `null` when no value is past.
     */
    private fun pastCondition(
        expression: IExpression,
        value: ConstantExpression,
        greater: Boolean,
        nullsOrder: NullsOrder,
    ): IExpression? {
        // NULL is the lowest value with NULLS FIRST and the greatest with NULLS LAST.
        val towardsNulls = greater == (nullsOrder == NullsOrder.Last)
        if (value.value == null) {
            // Moving towards NULLs nothing is past a NULL; moving away every non-NULL value is
            // past it.
            return if (towardsNulls) null else IsNullExpression(expression.deepCopy(), true)
        }
        val compare = CompareExpression(
            if (greater) CompareOperator.GREATER else CompareOperator.LESS,
            expression.deepCopy(),
            value.deepCopy(),
            true,
        )
        // Moving towards NULLs, NULL rows are past any non-NULL value but fail the comparison,
        // hence the OR. Example: ASC, NULLS LAST, Forward, current 5 gives x > 5 OR x IS NULL.
        return if (towardsNulls) {
            LogicalMultiExpression.Description.create(
                LogicalOperator.OR, compare, IsNullExpression(expression.deepCopy(), false),
            )
        } else {
            compare
        }
    }

    /**
     * Never called with an empty list: every term holds a past condition or one equality per item
     * of a non-empty order.
     */
    private fun and(factors: List<IExpression>): IExpression =
        factors.singleOrNull() ?: LogicalMultiExpression.Description.create(LogicalOperator.AND, *factors.toTypedArray())
}
