package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A (possibly dotted) name as written in the text, before it is resolved to a field or a value.
 */
class NameExpression(name: LongName) : QueryNodeBase(), IExpression {
    /**
     * The name.
     */
    val name: LongName = name

    /**
     * This is a leaf. The name is a plain value.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitNameExpression(this, param)

    /**
     * The copy shares the name object.
     */
    override fun deepCopyRaw(keepPosition: Boolean): NameExpression =
        withPositionOf(NameExpression(name), keepPosition)
}
