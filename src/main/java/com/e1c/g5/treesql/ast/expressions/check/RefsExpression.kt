package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check REFS view, ...`: whether the reference [check] points into one of the [views].
 */
class RefsExpression(check: IExpression, views: List<LongName>) : QueryNodeBase(), IExpression {
    /**
     * The reference checked.
     */
    var check: IExpression = adopt(check)
        set(value) {
            // Set through replaceChild rather than plain assignment.
            field = replaceChild(field, value)
        }

    /**
     * The names of the views.
     */
    val views: List<LongName> = views.toList()

    /**
     * The views are names, not nodes, so check is the only child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(check)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitRefsExpression(this, param)

    /**
     * The views list is passed on, and the constructor copies it again with toList, so the two
     * nodes hold separate lists.
     */
    override fun deepCopyRaw(keepPosition: Boolean): RefsExpression =
        withPositionOf(RefsExpression(copyChild(check, keepPosition), views), keepPosition)
}
