/*
 * Represents a membership test against a subquery, with two replaceable children and a negation
 * flag fixed at construction. The children are the value and the subquery fragment, and both are
 * set through replaceChild. A deep copy copies each child with the same keepPosition before
 * withPositionOf decides whether the copy takes over the position.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] IN (select)`.
 */
class InSelectExpression(
    check: IExpression,
    select: SelectExpressionFragment,
    not: Boolean = false,
) : QueryNodeBase(), IExpression {
    /**
     * The value looked for.
     */
    var check: IExpression = adopt(check)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The subquery giving the values.
     */
    var select: SelectExpressionFragment = adopt(select)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Whether this is the `NOT IN` form.
     */
    val not: Boolean = not

    /**
     * The value comes before the subquery, the same order as the constructor arguments.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(check, select)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitInSelectExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): InSelectExpression = withPositionOf(
        InSelectExpression(copyChild(check, keepPosition), copyChild(select, keepPosition), not),
        keepPosition,
    )
}
