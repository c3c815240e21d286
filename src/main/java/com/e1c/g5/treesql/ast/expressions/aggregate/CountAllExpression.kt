/*
 * Represents COUNT(*) as a leaf node with no children and no state of its own, so a deep copy is a
 * fresh instance that takes over the source position only when keepPosition asks for it.
 */
package com.e1c.g5.treesql.ast.expressions.aggregate

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `COUNT(*)`: the number of rows of a group.
 */
class CountAllExpression : QueryNodeBase(), IExpression {
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitCountAllExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): CountAllExpression =
        withPositionOf(CountAllExpression(), keepPosition)
}
