package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * INSERT INTO table (fields) VALUES (row), ...
 */
class InsertValuesStatement(
    table: LongName,
    fields: List<ShortName>,
    rows: List<List<IInsertValue>>,
) : QueryNodeBase(), IDmlStatement {
    /**
     * The view rows are inserted into.
     */
    var table: LongName = table
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The fields given values, in the order of the values of each row.
     */
    val fields: MutableList<ShortName> = fields.toMutableList()

    /**
     * The rows: one value per field each.
     */
    val rows: MutableList<MutableList<IInsertValue>> = rows.mapTo(ArrayList()) { childList(it) }

    /**
     * Row boundaries are lost here: two rows of three values give six children, listed row by row.
     */
    override val childNodes: List<IQueryNode>
        get() = rows.flatten()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitInsertValuesStatement(this, param)

    /**
     * Each row is copied on its own. The constructor copies fields and wraps each row with
     * childList, so the copy shares no list with this node.
     */
    override fun deepCopyRaw(keepPosition: Boolean): InsertValuesStatement = withPositionOf(
        InsertValuesStatement(table, fields, rows.map { copyChildren(it, keepPosition) }),
        keepPosition,
    )
}
