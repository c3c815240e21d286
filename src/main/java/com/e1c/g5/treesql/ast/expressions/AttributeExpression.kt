package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An attribute of a value reached through a dot (`operand.Attribute`), as written before names are resolved.
 */
class AttributeExpression(operand: IExpression, attribute: ShortName) : QueryNodeBase(), IExpression {
    /**
     * The value whose attribute is taken.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // Throws on a sealed node, or on a new operand that already has another parent.
            field = replaceChild(field, value)
        }

    /**
     * The name of the attribute.
     */
    val attribute: ShortName = attribute

    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitAttributeExpression(this, param)

    /**
     * The attribute name is reused as it is; only the operand is deep-copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): AttributeExpression =
        withPositionOf(AttributeExpression(copyChild(operand, keepPosition), attribute), keepPosition)
}
