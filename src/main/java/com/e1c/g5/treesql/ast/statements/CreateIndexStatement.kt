/*
 * Describes an index on a temp table: the table name is a child node, while the indexed field
 * names are plain values kept out of the child list, so code walking childNodes sees only the
 * name.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * CREATE INDEX ON temp table (field, ...)
 */
class CreateIndexStatement(
    tempTableName: DataNode<LongName>,
    fields: List<ShortName>,
) : QueryNodeBase(), ITempTableDdlStatement {
    /**
     * The name of the temp table.
     */
    var tempTableName: DataNode<LongName> = adopt(tempTableName)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The indexed fields, in order.
     */
    val fields: MutableList<ShortName> = fields.toMutableList()

    override val childNodes: List<IQueryNode>
        get() = listOf(tempTableName)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitCreateIndexStatement(this, param)

    /**
     * The constructor copies fields with toMutableList, so the copy and the original never share
     * one list object even though fields is passed as it is.
     */
    override fun deepCopyRaw(keepPosition: Boolean): CreateIndexStatement =
        withPositionOf(CreateIndexStatement(copyChild(tempTableName, keepPosition), fields), keepPosition)
}
