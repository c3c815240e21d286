/*
 * Holds one condition as its only child and negates it; the operand can be swapped in place,
 * visitors reach it through their own callback, and deep copies rebuild the node around a copied
 * operand.
 */
package com.e1c.g5.treesql.ast.expressions.logical

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `NOT operand`.
 */
class LogicalNotExpression(operand: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The condition negated.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitLogicalNotExpression(this, param)

    /**
     * The new node wraps a copy of the operand, not the operand itself, so the copy shares no
     * child with this node.
     */
    override fun deepCopyRaw(keepPosition: Boolean): LogicalNotExpression =
        withPositionOf(LogicalNotExpression(copyChild(operand, keepPosition)), keepPosition)
}
