/*
 * Represents a string-repeating DBMS call as a node with two replaceable children: the string and
 * the repetition count. Both are expressions, so the count need not be a constant. Each setter
 * stores what replaceChild returns, and a deep copy copies both children.
 */
package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The DBMS function `REPLICATE(operand, count)`: a string repeated [count] times.
 */
class DbReplicateExpression(operand: IExpression, count: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The string repeated.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The number of repetitions.
     */
    var count: IExpression = adopt(count)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The string comes before the count, the same order as the SQL arguments.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand, count)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbReplicateExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): DbReplicateExpression = withPositionOf(
        DbReplicateExpression(copyChild(operand, keepPosition), copyChild(count, keepPosition)),
        keepPosition,
    )
}
