package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `first IS [NOT] DISTINCT FROM second`: a comparison in which NULL equals NULL.
 */
class IsDistinctFromExpression(first: IExpression, second: IExpression, not: Boolean) : QueryNodeBase(), IExpression {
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
     * Whether this is the `IS NOT DISTINCT FROM` form (true when the values are the same).
     */
    val not: Boolean = not

    /**
     * The left operand comes first, so walks follow the text order.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(first, second)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitIsDistinctFromExpression(this, param)

    /**
     * not is kept, so the copy has the same form. Both operands are deep-copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): IsDistinctFromExpression = withPositionOf(
        IsDistinctFromExpression(copyChild(first, keepPosition), copyChild(second, keepPosition), not),
        keepPosition,
    )
}
