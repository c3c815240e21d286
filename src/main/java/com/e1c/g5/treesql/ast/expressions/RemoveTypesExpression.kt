package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The value of [operand] with some types taken out of its type domain; the value itself is unchanged.
 */
class RemoveTypesExpression(operand: IExpression, types: Collection<TypeMirror>) : QueryNodeBase(), IExpression {
    /**
     * The value.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The types taken out.
     */
    val types: Set<TypeMirror> = LinkedHashSet(types)

    /**
     * The types are not nodes, so only the operand is a child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitRemoveTypesExpression(this, param)

    /**
     * The constructor puts the types into a new LinkedHashSet, so the copy does not share this
     * set.
     */
    override fun deepCopyRaw(keepPosition: Boolean): RemoveTypesExpression =
        withPositionOf(RemoveTypesExpression(copyChild(operand, keepPosition), types), keepPosition)
}
