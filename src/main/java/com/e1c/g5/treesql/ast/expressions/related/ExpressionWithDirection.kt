/*
 * Pairs an ordering expression, held as a child node, with a fixed direction that defaults to
 * ascending; only the expression is listed as a child, so tree walks never visit the direction.
 */
package com.e1c.g5.treesql.ast.expressions.related

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An ORDER BY item: an expression and its direction.
 */
class ExpressionWithDirection(
    expression: IExpression,
    direction: OrderDirection = OrderDirection.ASC,
) : QueryNodeBase() {
    /**
     * The expression ordered by.
     */
    var expression: IExpression = adopt(expression)
        set(value) {
            // Assignment goes through replaceChild, which is given both the old and the new
            // expression, rather than storing the value directly.
            field = replaceChild(field, value)
        }

    /**
     * The direction.
     */
    val direction: OrderDirection = direction

    override val childNodes: List<IQueryNode>
        get() = listOf(expression)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExpressionWithDirection(this, param)

    /**
     * The direction is an enum value and passes to the copy as it is; only the expression is
     * copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ExpressionWithDirection =
        withPositionOf(ExpressionWithDirection(copyChild(expression, keepPosition), direction), keepPosition)
}
