/*
 * Describes a temp table to create: its name and an ordered list of field descriptions, all held
 * as child nodes, so tree walks and deep copies cover every field.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.statements.supplementary.IFieldDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * CREATE TEMP TABLE name (field, ...)
 */
class CreateTempTableStatement(
    tempTableName: DataNode<LongName>,
    fields: List<IFieldDescription>,
) : QueryNodeBase(), ITempTableDdlStatement {
    /**
     * The name of the temp table.
     */
    var tempTableName: DataNode<LongName> = adopt(tempTableName)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The fields of the table, in order.
     */
    val fields: MutableList<IFieldDescription> = childList(fields)

    /**
     * The name comes first and the fields follow in their order; a table with no fields yields
     * only the name.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(tempTableName) + fields

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitCreateTempTableStatement(this, param)

    /**
     * Each field description goes through copyChildren, so the new statement holds its own field
     * nodes.
     */
    override fun deepCopyRaw(keepPosition: Boolean): CreateTempTableStatement = withPositionOf(
        CreateTempTableStatement(copyChild(tempTableName, keepPosition), copyChildren(fields, keepPosition)),
        keepPosition,
    )
}
