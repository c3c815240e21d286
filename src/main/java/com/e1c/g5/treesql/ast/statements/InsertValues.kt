package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A value of a row of INSERT ... VALUES: an expression or DEFAULT.
 */
interface IInsertValue : IQueryNode

/**
 * An expression given as the value of a field in INSERT ... VALUES.
 */
class ExpressionInsertValue(expression: IExpression) : QueryNodeBase(), IInsertValue {
    /**
     * The expression.
     */
    var expression: IExpression = adopt(expression)
        set(value) {
            // The expression is a node, so it goes through replaceChild and appears in childNodes.
            // Plain values such as table names are set directly instead.
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(expression)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExpressionInsertValue(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): ExpressionInsertValue =
        withPositionOf(ExpressionInsertValue(copyChild(expression, keepPosition)), keepPosition)
}

/**
 * DEFAULT given as the value of a field in INSERT ... VALUES: the field gets its default value.
 */
class DefaultInsertValue : QueryNodeBase(), IInsertValue {
    /**
     * DEFAULT carries no data and has no children, so visitors can only tell it apart by its kind.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDefaultInsertValue(this, param)

    /**
     * A fresh node is all a copy needs. withPositionOf applies the position when keepPosition asks
     * for it.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DefaultInsertValue =
        withPositionOf(DefaultInsertValue(), keepPosition)
}
