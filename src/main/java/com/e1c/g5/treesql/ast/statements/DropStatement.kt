/*
 * Names a temp table to drop; the name, wrapped in a DataNode, is the statement's only child, so
 * visitors and deep copies deal with nothing else.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * DROP temp table.
 */
class DropStatement(tempTableName: DataNode<LongName>) : QueryNodeBase(), ITempTableDdlStatement {
    /**
     * The name of the temp table.
     */
    var tempTableName: DataNode<LongName> = adopt(tempTableName)
        set(value) {
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(tempTableName)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDropStatement(this, param)

    /**
     * The copy holds a copy of the name node, not the same node.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DropStatement =
        withPositionOf(DropStatement(copyChild(tempTableName, keepPosition)), keepPosition)
}
