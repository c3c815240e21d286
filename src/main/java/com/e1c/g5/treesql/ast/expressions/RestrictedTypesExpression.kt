package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The value of [operand] taken as having the types of [type]; the value itself is unchanged.
 */
class RestrictedTypesExpression(operand: IExpression, type: TypeMirrorDomain) : QueryNodeBase(), IExpression {
    /**
     * The value.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The types the value is taken to have.
     */
    val type: TypeMirrorDomain = type

    /**
     * The type domain is not a node, so only the operand is a child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitRestrictedTypesExpression(this, param)

    /**
     * The type domain is passed to the copy as it is; only the operand is deep-copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): RestrictedTypesExpression =
        withPositionOf(RestrictedTypesExpression(copyChild(operand, keepPosition), type), keepPosition)
}
