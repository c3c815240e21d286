package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * One DB-level part of the external sub-expression [name] (a `Sliced` one): its expression of [essence] in [slot].
 */
class ExternalSubExpressionSlice(name: ShortName, slot: Int, essence: IDbFieldEssence) : QueryNodeBase(), IExpression {
    /**
     * The name of the external sub-expression.
     */
    val name: ShortName = name

    /**
     * The slot of the part.
     */
    val slot: Int = slot

    /**
     * The essence of the part in the slot.
     */
    val essence: IDbFieldEssence = essence

    /**
     * This is a leaf. It names the sub-expression and does not hold it, so nothing below it is
     * visited or copied.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExternalSubExpressionSlice(this, param)

    /**
     * The name, slot and essence are passed unchanged, so the copy refers to the same part of the
     * same sub-expression.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ExternalSubExpressionSlice =
        withPositionOf(ExternalSubExpressionSlice(name, slot, essence), keepPosition)
}
