/*
 * Represents a range test as a node with three replaceable children, each assigned through
 * replaceChild so the base class sees every swap. The not flag is fixed at construction. A deep
 * copy copies all three children with the same keepPosition and rebuilds the node with the same
 * flag.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] BETWEEN from AND to`.
 */
class BetweenExpression(
    check: IExpression,
    from: IExpression,
    to: IExpression,
    not: Boolean = false,
) : QueryNodeBase(), IExpression {
    /**
     * The value checked.
     */
    var check: IExpression = adopt(check)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The lower bound, included.
     */
    var from: IExpression = adopt(from)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The upper bound, included.
     */
    var to: IExpression = adopt(to)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Whether this is the `NOT BETWEEN` form.
     */
    val not: Boolean = not

    /**
     * The order is check, from, to, matching the constructor, so visitors walking childNodes see
     * the tested value before its bounds.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(check, from, to)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitBetweenExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): BetweenExpression = withPositionOf(
        BetweenExpression(
            copyChild(check, keepPosition),
            copyChild(from, keepPosition),
            copyChild(to, keepPosition),
            not,
        ),
        keepPosition,
    )
}
