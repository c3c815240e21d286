package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The DBMS conversion `CONVERT(dbType, operand[, style])`.
 */
class DbConvertExpression(operand: IExpression, dbType: String, style: Int? = null) : QueryNodeBase(), IExpression {
    /**
     * The value converted.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // Set through replaceChild rather than plain assignment.
            field = replaceChild(field, value)
        }

    /**
     * The target DB type, as written in SQL.
     */
    val dbType: String = dbType

    /**
     * The style of the conversion, if any.
     */
    val style: Int? = style

    /**
     * dbType and style are plain values, so the operand is the only child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbConvertExpression(this, param)

    /**
     * dbType and style are kept as given; a null style stays null in the copy.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbConvertExpression =
        withPositionOf(DbConvertExpression(copyChild(operand, keepPosition), dbType, style), keepPosition)
}
