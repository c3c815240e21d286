package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * INSERT INTO table (fields) SELECT ...
 */
class InsertSelectStatement(
    table: LongName,
    fields: List<ShortName>,
    select: SelectStatement,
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
     * The fields given values, in the order of the select list.
     */
    val fields: MutableList<ShortName> = fields.toMutableList()

    /**
     * The query whose rows are inserted.
     */
    var select: SelectStatement = adopt(select)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Only the query is a child. The table and fields are plain values, so a walk over child nodes
     * never reaches them.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(select)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitInsertSelectStatement(this, param)

    /**
     * The constructor copies fields with toMutableList, so the copy has its own list. The table is
     * passed on as is.
     */
    override fun deepCopyRaw(keepPosition: Boolean): InsertSelectStatement =
        withPositionOf(InsertSelectStatement(table, fields, copyChild(select, keepPosition)), keepPosition)
}
