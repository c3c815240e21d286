package com.e1c.g5.treesql.ast.expressions.column

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A column of the select list named by its alias (in ORDER BY).
 */
class ColumnAliasExpression(alias: ShortName) : QueryNodeBase(), IExpression {
    /**
     * The alias of the column.
     */
    val alias: ShortName = alias

    /**
     * The alias is a name, not a node, so there are no children.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitColumnAliasExpression(this, param)

    /**
     * The alias goes to the copy unchanged, so the copy names the same select-list column.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ColumnAliasExpression =
        withPositionOf(ColumnAliasExpression(alias), keepPosition)
}
