package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A value named in the text (e.g. an enumeration value), resolved to a constant by the processor.
 */
class NamedValueExpression(name: LongName) : QueryNodeBase(), IExpression {
    /**
     * The name of the value.
     */
    val name: LongName = name

    /**
     * This is a leaf. Only the name is held; the value it stands for is not.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitNamedValueExpression(this, param)

    /**
     * The copy shares the name object.
     */
    override fun deepCopyRaw(keepPosition: Boolean): NamedValueExpression =
        withPositionOf(NamedValueExpression(name), keepPosition)
}
