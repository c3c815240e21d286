/*
 * Models TRUNCATE of a temp table as a tree node whose one child is the table name, held in a
 * DataNode so that it is visited and copied like any other node.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * TRUNCATE temp table: removes all its rows.
 */
class TruncateStatement(tempTableName: DataNode<LongName>) : QueryNodeBase(), ITempTableDdlStatement {
    /**
     * The name of the temp table.
     */
    var tempTableName: DataNode<LongName> = adopt(tempTableName)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The name node is the only child, so traversals reach it through this list.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(tempTableName)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitTruncateStatement(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): TruncateStatement =
        withPositionOf(TruncateStatement(copyChild(tempTableName, keepPosition)), keepPosition)
}
