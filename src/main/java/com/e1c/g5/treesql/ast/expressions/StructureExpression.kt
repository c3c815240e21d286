package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A structure value built of named fields: the field [names] and their [values], position by position.
 */
class StructureExpression(names: List<ShortName>, values: List<IExpression>) : QueryNodeBase(), IExpression {
    init {
        // This runs before the lists below are built, so a mismatch throws before any value is
        // attached to this node.
        require(names.size == values.size) { "Each field of a structure needs one name and one value" }
    }

    /**
     * The names of the fields, in order.
     */
    val names: List<ShortName> = names.toList()

    /**
     * The values of the fields, in the order of [names].
     */
    val values: MutableList<IExpression> = childList(values)

    override val childNodes: List<IQueryNode>
        get() = values

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitStructureExpression(this, param)

    /**
     * names is reused here; the constructor makes its own list of it with toList.
     */
    override fun deepCopyRaw(keepPosition: Boolean): StructureExpression =
        withPositionOf(StructureExpression(names, copyChildren(values, keepPosition)), keepPosition)
}
