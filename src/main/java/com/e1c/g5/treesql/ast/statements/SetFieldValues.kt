package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An item of the SET part of UPDATE.
 */
interface ISetFieldValue : IQueryNode {
    /**
     * The fields the item sets.
     */
    val fields: List<ShortName>
}

/**
 * `field = expression`, or `(field, ...) = (expression, ...)`: the fields get the values of the expressions, in order.
 */
class SetExpressionsFieldValue(fields: List<ShortName>, expressions: List<IExpression>) :
    QueryNodeBase(), ISetFieldValue {
    /**
     * The fields are plain values, not children. The i-th expression gives the value of the i-th
     * field, e.g. (a, b) = (x, y) sets a to x and b to y.
     */
    override val fields: MutableList<ShortName> = fields.toMutableList()

    /**
     * The expressions, one per field.
     */
    val expressions: MutableList<IExpression> = childList(expressions)

    /**
     * Only the expressions are children, one per field in the same order.
     */
    override val childNodes: List<IQueryNode>
        get() = expressions

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitSetExpressionsFieldValue(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): SetExpressionsFieldValue =
        withPositionOf(SetExpressionsFieldValue(fields, copyChildren(expressions, keepPosition)), keepPosition)
}

/**
 * `field = DEFAULT`: the fields get their default values.
 */
class SetDefaultFieldValue(fields: List<ShortName>) : QueryNodeBase(), ISetFieldValue {
    /**
     * With no expressions there are no children, and only the field names are kept. The
     * constructor copies them, so a deep copy does not share the list.
     */
    override val fields: MutableList<ShortName> = fields.toMutableList()

    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitSetDefaultFieldValue(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): SetDefaultFieldValue =
        withPositionOf(SetDefaultFieldValue(fields), keepPosition)
}
