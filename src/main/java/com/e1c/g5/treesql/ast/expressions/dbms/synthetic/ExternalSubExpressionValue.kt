package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The whole value of the external sub-expression [name] (a `Value` one).
 */
class ExternalSubExpressionValue(name: ShortName) : QueryNodeBase(), IExpression {
    /**
     * The name of the external sub-expression.
     */
    val name: ShortName = name

    /**
     * This leaf refers to the sub-expression by name only. Unlike ExternalSubExpressionSlice, it
     * has no slot or essence.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExternalSubExpressionValue(this, param)

    /**
     * The copy shares the name object with the original.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ExternalSubExpressionValue =
        withPositionOf(ExternalSubExpressionValue(name), keepPosition)
}
