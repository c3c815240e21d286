/*
 * Represents a signed operand as a node with one child. The sign is a plain value fixed for the
 * node's life, while the operand can be swapped through its setter.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A number with a unary sign: `+operand` or `-operand`.
 */
class UnarySignExpression(sign: Sign, operand: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The sign.
     */
    val sign: Sign = sign

    /**
     * The number.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // The new operand is stored only as whatever replaceChild returns, so every
            // replacement goes through the base class instead of a direct assignment.
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitUnarySignExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): UnarySignExpression =
        withPositionOf(UnarySignExpression(sign, copyChild(operand, keepPosition)), keepPosition)
}
