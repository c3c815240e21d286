package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The component number [index] (0-based) of a value packed by a [DbPackExpression].
 */
class DbExtractExpression(
    pack: IExpression,
    index: Int,
    packDescription: List<PackComponentDescription>,
) : QueryNodeBase(), IExpression {
    /**
     * The packed value.
     */
    var pack: IExpression = adopt(pack)
        set(value) {
            // A replacement pack goes through replaceChild, as the initializer goes through adopt.
            field = replaceChild(field, value)
        }

    /**
     * The 0-based number of the component taken.
     */
    val index: Int = index

    /**
     * The types of all components of the packed value, in order.
     */
    val packDescription: MutableList<PackComponentDescription> = childList(packDescription)

    /**
     * The pack comes first, then the descriptions, so three descriptions give four children and
     * description i sits at position i + 1.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(pack) + packDescription

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbExtractExpression(this, param)

    /**
     * The copy gets its own pack and description nodes, so editing one tree's description list
     * leaves the other's as it was. The index is a plain Int.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbExtractExpression = withPositionOf(
        DbExtractExpression(copyChild(pack, keepPosition), index, copyChildren(packDescription, keepPosition)),
        keepPosition,
    )
}
