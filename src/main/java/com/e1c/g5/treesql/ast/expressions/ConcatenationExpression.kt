/*
 * Joins two operands end to end. The node follows the same child rules as the binary expressions
 * above: each operand is adopted on construction, replaced through replaceChild and copied
 * recursively.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * Two strings (or byte strings) joined end to end.
 */
class ConcatenationExpression(first: IExpression, second: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The left part.
     */
    var first: IExpression = adopt(first)
        set(value) {
            // Throws on a sealed node or on an operand that already has another parent.
            field = replaceChild(field, value)
        }

    /**
     * The right part.
     */
    var second: IExpression = adopt(second)
        set(value) {
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(first, second)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitConcatenationExpression(this, param)

    /**
     * The position is copied only when keepPosition is set.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ConcatenationExpression = withPositionOf(
        ConcatenationExpression(copyChild(first, keepPosition), copyChild(second, keepPosition)),
        keepPosition,
    )
}
