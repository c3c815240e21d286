package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An expression of a select list with its alias (the name of the result column).
 */
class ExpressionSelectListItem(expression: IExpression, alias: ShortName?) : QueryNodeBase(), ISelectListItem {
    /**
     * The expression.
     */
    var expression: IExpression = adopt(expression)
        set(value) {
            // A new expression goes through replaceChild, like the initial one through adopt.
            field = replaceChild(field, value)
        }

    /**
     * The alias; `null` until one is given (the processor names every column).
     */
    var alias: ShortName? = alias
        set(value) {
            // The alias is not a node, so it is set by plain assignment, but only after
            // checkNotSealed has passed.
            checkNotSealed()
            field = value
        }

    /**
     * Only the expression is a child. The alias is a plain value.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(expression)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExpressionSelectListItem(this, param)

    /**
     * The expression subtree is copied. The alias, which may still be null, is passed as is.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ExpressionSelectListItem =
        withPositionOf(ExpressionSelectListItem(copyChild(expression, keepPosition), alias), keepPosition)
}
