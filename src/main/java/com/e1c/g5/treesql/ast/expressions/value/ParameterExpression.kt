package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A parameter of the statement, `&name`.
 */
class ParameterExpression(
    name: ShortName,
    outer: Boolean = false,
    derivative: Boolean = false,
    type: TypeMirrorDomain? = null,
) : QueryNodeBase(), IExpression {
    /**
     * The name of the parameter.
     */
    val name: ShortName = name

    /**
     * Whether the parameter was put in by the processor rather than written in the text.
     */
    val outer: Boolean = outer

    /**
     * Whether the name is that of a derivative parameter (whose value is derived from other values).
     */
    val derivative: Boolean = derivative

    /**
     * The types given to the parameter ([withType][com.e1c.g5.treesql.ast.expressions.withType]), or `null` when
     * they are deduced from its use.
     */
    val type: TypeMirrorDomain? = type

    /**
     * This is a leaf. The flags and the type domain are plain values, not nodes.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitParameterExpression(this, param)

    /**
     * All four values are passed explicitly. Relying on the defaults would turn an outer or
     * derivative parameter into a plain one and drop its given types.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ParameterExpression =
        withPositionOf(ParameterExpression(name, outer, derivative, type), keepPosition)
}
