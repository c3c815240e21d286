package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A field of a table of the FROM list: `tableAlias.field`.
 */
class FieldExpression(tableAlias: ShortName?, field: ShortName) : QueryNodeBase(), IExpression {
    /**
     * The alias of the table, or `null` when not given.
     */
    val tableAlias: ShortName? = tableAlias

    /**
     * The name of the field.
     */
    val field: ShortName = field

    /**
     * This is a leaf. Both names are plain values.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitFieldExpression(this, param)

    /**
     * A missing table alias stays null in the copy. Both names are shared.
     */
    override fun deepCopyRaw(keepPosition: Boolean): FieldExpression =
        withPositionOf(FieldExpression(tableAlias, field), keepPosition)
}
