package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A comparison of two values.
 */
class CompareExpression(
    operator: CompareOperator,
    first: IExpression,
    second: IExpression,
    generated: Boolean = false,
) : QueryNodeBase(), IExpression {
    /**
     * The operator.
     */
    val operator: CompareOperator = operator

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
     * Whether the comparison was made by a rewrite of the statement rather than written in its text.
     */
    val generated: Boolean = generated

    /**
     * The left operand comes first, so walks follow the text order.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(first, second)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitCompareExpression(this, param)

    /**
     * generated is carried over, so a copy of a rewritten comparison stays marked as generated.
     * The operator is reused.
     */
    override fun deepCopyRaw(keepPosition: Boolean): CompareExpression = withPositionOf(
        CompareExpression(operator, copyChild(first, keepPosition), copyChild(second, keepPosition), generated),
        keepPosition,
    )
}
