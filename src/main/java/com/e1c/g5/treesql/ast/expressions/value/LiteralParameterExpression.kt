package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A parameter whose value is put into the statement text as a literal instead of being bound.
 */
class LiteralParameterExpression(name: ShortName) : QueryNodeBase(), IExpression {
    /**
     * The name of the parameter.
     */
    val name: ShortName = name

    /**
     * This is a leaf. Only the parameter name is held, not its value.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitLiteralParameterExpression(this, param)

    /**
     * The copy shares the name object.
     */
    override fun deepCopyRaw(keepPosition: Boolean): LiteralParameterExpression =
        withPositionOf(LiteralParameterExpression(name), keepPosition)
}
