/*
 * Represents an EXISTS test as a node whose only child is the subquery fragment. The visitor entry
 * point dispatches to visitExistsExpression, and a deep copy copies the subquery with the same
 * keepPosition.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `EXISTS (select)`: whether the subquery gives at least one row.
 */
class ExistsExpression(select: SelectExpressionFragment) : QueryNodeBase(), IExpression {
    /**
     * The subquery.
     */
    var select: SelectExpressionFragment = adopt(select)
        set(value) {
            // The subquery is stored only as the value replaceChild returns for the old and new
            // fragment.
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(select)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExistsExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): ExistsExpression =
        withPositionOf(ExistsExpression(copyChild(select, keepPosition)), keepPosition)
}
