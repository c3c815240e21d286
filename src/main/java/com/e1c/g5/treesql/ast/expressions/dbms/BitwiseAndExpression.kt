/*
 * Represents a bitwise AND of two integer expressions as a node with two replaceable children,
 * left then right. Both setters store the result of replaceChild, and a deep copy copies each side
 * with the same keepPosition and keeps their order.
 */
package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The DBMS operation `first & second` on integers.
 */
class BitwiseAndExpression(first: IExpression, second: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The left operand.
     */
    var first: IExpression = adopt(first)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The right operand.
     */
    var second: IExpression = adopt(second)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * first precedes second, matching the constructor order, so visitors see the left operand
     * first.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(first, second)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitBitwiseAndExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): BitwiseAndExpression = withPositionOf(
        BitwiseAndExpression(copyChild(first, keepPosition), copyChild(second, keepPosition)),
        keepPosition,
    )
}
