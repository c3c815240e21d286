/*
 * Represents the MS SQL Server NCHAR call as a node with one replaceable child, the code
 * expression. accept dispatches to visitDbNCharExpression, and a deep copy copies the code with
 * the same keepPosition.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.mssql

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The MS SQL Server function `NCHAR(operand)`: the character of a Unicode code.
 */
class DbNCharExpression(operand: IExpression) : QueryNodeBase(), IExpression {
    /**
     * The character code.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // The new code is stored only as whatever replaceChild returns for the old and new
            // child.
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbNCharExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): DbNCharExpression =
        withPositionOf(DbNCharExpression(copyChild(operand, keepPosition)), keepPosition)
}
