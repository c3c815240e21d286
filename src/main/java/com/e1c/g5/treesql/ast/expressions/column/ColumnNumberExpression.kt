package com.e1c.g5.treesql.ast.expressions.column

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A column of the select list named by its 1-based number (in ORDER BY).
 */
class ColumnNumberExpression(number: Int) : QueryNodeBase(), IExpression {
    /**
     * The 1-based number of the column.
     */
    val number: Int = number

    /**
     * number is a plain value, not a node, so there are no children.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitColumnNumberExpression(this, param)

    /**
     * The number is passed on as is: a node made for ORDER BY 2 copies to a node with number 2.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ColumnNumberExpression =
        withPositionOf(ColumnNumberExpression(number), keepPosition)
}
