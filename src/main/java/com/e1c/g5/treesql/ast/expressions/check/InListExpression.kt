package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] IN (a, b, ...)`.
 */
class InListExpression(check: IExpression, list: List<IExpression>, not: Boolean = false) : QueryNodeBase(), IExpression {
    /**
     * The value looked for.
     */
    var check: IExpression = adopt(check)
        set(value) {
            // Set through replaceChild; the list values are held in the list made by childList.
            field = replaceChild(field, value)
        }

    /**
     * The values of the list, in order.
     */
    val list: MutableList<IExpression> = childList(list)

    /**
     * Whether this is the `NOT IN` form.
     */
    val not: Boolean = not

    /**
     * A new list on every call, check first, then the list values in order; changes to it do not
     * reach this node.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(check) + list

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitInListExpression(this, param)

    /**
     * check and every list value are copied; not is passed on unchanged.
     */
    override fun deepCopyRaw(keepPosition: Boolean): InListExpression = withPositionOf(
        InListExpression(copyChild(check, keepPosition), copyChildren(list, keepPosition), not),
        keepPosition,
    )
}
