package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * Several values packed into one DB value (each DBMS packs in its own way); [DbExtractExpression] takes them out.
 */
class DbPackExpression(
    values: List<IExpression>,
    packDescription: List<PackComponentDescription>,
) : QueryNodeBase(), IExpression {
    /**
     * The values packed, in order.
     */
    val values: MutableList<IExpression> = childList(values)

    /**
     * The types of the values, in the order of [values].
     */
    val packDescription: MutableList<PackComponentDescription> = childList(packDescription)

    /**
     * Values come first, then descriptions. With three values and three descriptions there are six
     * children, and description i is at position 3 + i.
     */
    override val childNodes: List<IQueryNode>
        get() = values + packDescription

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbPackExpression(this, param)

    /**
     * Both lists are copied node by node, so the copy keeps their order and owns its own child
     * lists.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbPackExpression = withPositionOf(
        DbPackExpression(copyChildren(values, keepPosition), copyChildren(packDescription, keepPosition)),
        keepPosition,
    )
}
