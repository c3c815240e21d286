/*
 * Represents taking one named field from a structure-valued expression as a node whose only child
 * is the operand. The field name is a plain value, not a child node, so traversals over childNodes
 * reach the operand but never the name.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * One field of a structure value.
 */
class StructureFieldExpression(operand: IExpression, fieldName: ShortName) : QueryNodeBase(), IExpression {
    /**
     * The structure value.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The name of the field taken.
     */
    val fieldName: ShortName = fieldName

    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitStructureFieldExpression(this, param)

    /**
     * The copy gets a copied operand and shares the same fieldName value.
     */
    override fun deepCopyRaw(keepPosition: Boolean): StructureFieldExpression =
        withPositionOf(StructureFieldExpression(copyChild(operand, keepPosition), fieldName), keepPosition)
}
