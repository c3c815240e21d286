package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A part of the statement that an external source computes: [externalExpression], in terms of that source.
 */
class ExternalExpression(externalExpression: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The expression computed by the external source.
     */
    var externalExpression: IExpression = adopt(externalExpression)
        set(value) {
            // A new wrapped expression goes through replaceChild, like the initial one through
            // adopt.
            field = replaceChild(field, value)
        }

    /**
     * The one child is the wrapped expression, so visitors also walk the part computed by the
     * external source.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(externalExpression)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExternalExpression(this, param)

    /**
     * The wrapped subtree is copied, so the copy shares no node with the original.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ExternalExpression =
        withPositionOf(ExternalExpression(copyChild(externalExpression, keepPosition)), keepPosition)
}
