/*
 * Models UPDATE as a tree node whose target, SET items, FROM list and WHERE condition are all
 * children, and fills the target, fromList and where members of IDmlWithFromStatement. Lists are
 * built with childList, and single children with adopt. The target and where setters go through
 * replaceChild. deepCopyRaw copies every child and passes keepPosition on.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * UPDATE target SET ... [FROM ...] [WHERE ...]
 */
class UpdateStatement(
    target: NamedFromListItem,
    set: List<ISetFieldValue>,
    fromList: List<IFromListItem> = emptyList(),
    where: IExpression? = null,
) : QueryNodeBase(), IDmlWithFromStatement {
    override var target: NamedFromListItem = adopt(target)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The items of the SET part.
     */
    val set: MutableList<ISetFieldValue> = childList(set)

    override val fromList: MutableList<IFromListItem> = childList(fromList)

    override var where: IExpression? = adopt(where)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The target comes first, then the SET items, then the FROM list. A null WHERE adds nothing,
     * so an update without a condition has one child fewer.
     */
    override val childNodes: List<IQueryNode>
        get() = buildList {
            add(target)
            addAll(set)
            addAll(fromList)
            where?.let { add(it) }
        }

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitUpdateStatement(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): UpdateStatement = withPositionOf(
        UpdateStatement(
            copyChild(target, keepPosition),
            copyChildren(set, keepPosition),
            copyChildren(fromList, keepPosition),
            copyChild(where, keepPosition),
        ),
        keepPosition,
    )
}
