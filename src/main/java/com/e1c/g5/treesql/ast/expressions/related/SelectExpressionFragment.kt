/*
 * Wraps a whole SELECT statement as the single child of a node that can sit inside a larger
 * expression, so visitors and deep copies treat the subquery as one subtree.
 */
package com.e1c.g5.treesql.ast.expressions.related

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A subquery inside an expression (`EXISTS (...)`, `x IN (...)`).
 */
class SelectExpressionFragment(select: SelectStatement) : QueryNodeBase() {
    /**
     * The subquery.
     */
    var select: SelectStatement = adopt(select)
        set(value) {
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(select)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitSelectExpressionFragment(this, param)

    /**
     * The copied statement keeps or drops text positions by the same keepPosition flag as this
     * node.
     */
    override fun deepCopyRaw(keepPosition: Boolean): SelectExpressionFragment =
        withPositionOf(SelectExpressionFragment(copyChild(select, keepPosition)), keepPosition)
}
