/*
 * Holds a parenthesised row of expressions as a node whose children are exactly its items, kept in
 * the list built by childList.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A row of values compared as a whole: `(a, b, ...)`.
 */
class TupleExpression(items: List<IExpression>) : QueryNodeBase(), IExpression {
    /**
     * The components, in order.
     */
    val items: MutableList<IExpression> = childList(items)

    /**
     * Returns the mutable items list itself, so childNodes follows every later edit of items and
     * keeps their order.
     */
    override val childNodes: List<IQueryNode>
        get() = items

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitTupleExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): TupleExpression =
        withPositionOf(TupleExpression(copyChildren(items, keepPosition)), keepPosition)
}
