package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A value converted to a type, with the qualifiers (length, precision) of the target type.
 */
class CastExpression(
    operand: IExpression,
    type: TypeMirror,
    descriptor: TypeDescriptor?,
) : QueryNodeBase(), IExpression {
    /**
     * The value converted.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The target type.
     */
    val type: TypeMirror = type

    /**
     * The qualifiers of the target type, or `null` when it takes none.
     */
    val descriptor: TypeDescriptor? = descriptor

    /**
     * The target type and its qualifiers are not nodes, so tree walks reach only the operand.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCastExpression(this, param)

    /**
     * type and descriptor are handed to the copy as they are; only the operand is deep-copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): CastExpression =
        withPositionOf(CastExpression(copyChild(operand, keepPosition), type, descriptor), keepPosition)
}
