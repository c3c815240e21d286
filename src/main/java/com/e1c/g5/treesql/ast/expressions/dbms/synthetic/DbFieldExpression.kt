package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * One DB column of a view field after slicing: the column of [essence] in [slot] of [field], in the table aliased
 * [tableAlias].
 */
class DbFieldExpression(
    tableAlias: ShortName,
    field: IField,
    slot: Int,
    essence: IDbFieldEssence,
    isNoSql: Boolean = false,
) : QueryNodeBase(), IExpression {
    /**
     * The alias of the table in the FROM list.
     */
    val tableAlias: ShortName = tableAlias

    /**
     * The view field.
     */
    val field: IField = field

    /**
     * The slot of the value (0 for the value itself).
     */
    val slot: Int = slot

    /**
     * The essence of the column in the slot.
     */
    val essence: IDbFieldEssence = essence

    /**
     * Whether the field belongs to a view of a NoSQL store.
     */
    val isNoSql: Boolean = isNoSql

    /**
     * This is a leaf. All five properties are plain values, not nodes, so a visitor finds nothing
     * below it.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbFieldExpression(this, param)

    /**
     * The copy refers to the same alias, field and essence objects. isNoSql is passed explicitly
     * because the default false would drop a NoSQL mark from the copy.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbFieldExpression =
        withPositionOf(DbFieldExpression(tableAlias, field, slot, essence, isNoSql), keepPosition)
}
