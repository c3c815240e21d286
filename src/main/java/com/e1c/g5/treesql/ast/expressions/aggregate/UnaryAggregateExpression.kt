package com.e1c.g5.treesql.ast.expressions.aggregate

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An aggregate function of one operand over the rows of a group, e.g. `SUM(DISTINCT x)`.
 */
class UnaryAggregateExpression(
    function: UnaryAggregateFunction,
    operand: IExpression,
    distinct: Boolean = false,
) : QueryNodeBase(), IExpression {
    /**
     * The aggregate function.
     */
    val function: UnaryAggregateFunction = function

    /**
     * The value aggregated.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // Set through replaceChild rather than plain assignment, so the base class sees the
            // change of child.
            field = replaceChild(field, value)
        }

    /**
     * Whether only distinct values are aggregated.
     */
    val distinct: Boolean = distinct

    /**
     * function and distinct are plain values, not nodes, so the operand is the only child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitUnaryAggregateExpression(this, param)

    /**
     * function and distinct go to the copy unchanged; only the operand subtree is copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): UnaryAggregateExpression =
        withPositionOf(UnaryAggregateExpression(function, copyChild(operand, keepPosition), distinct), keepPosition)
}
