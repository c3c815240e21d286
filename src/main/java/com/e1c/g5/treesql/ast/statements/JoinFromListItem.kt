/*
 * Models a join of two FROM list items as a tree node. The left item, right item and ON condition
 * are child nodes set through adopt and replaceChild, while the join kind is a plain enum value,
 * not a child. accept sends the node to the visitor's join method, and deepCopyRaw rebuilds it
 * from copies of all three children.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A join of two FROM list items on a condition.
 */
class JoinFromListItem(
    type: JoinType,
    left: IFromListItem,
    right: IFromListItem,
    condition: IExpression,
) : QueryNodeBase(), IFromListItem {
    /**
     * The kind of the join.
     */
    var type: JoinType = type
        set(value) {
            // The kind is not a child node, so the setter only runs checkNotSealed before storing
            // it.
            checkNotSealed()
            field = value
        }

    /**
     * The left item.
     */
    var left: IFromListItem = adopt(left)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The right item.
     */
    var right: IFromListItem = adopt(right)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The ON condition.
     */
    var condition: IExpression = adopt(condition)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The order is always left, right, condition, and the join kind is left out.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(left, right, condition)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitJoinFromListItem(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): JoinFromListItem = withPositionOf(
        JoinFromListItem(
            type,
            copyChild(left, keepPosition),
            copyChild(right, keepPosition),
            copyChild(condition, keepPosition),
        ),
        keepPosition,
    )
}
