/*
 * Models a temp table field computed from an expression. The name is a plain value whose setter
 * calls checkNotSealed, and the expression is the node's single child.
 */
package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A temp table field computed from an expression over the other fields.
 */
class ExpressionFieldDescription(name: ShortName, expression: IExpression) : QueryNodeBase(), IFieldDescription {
    /**
     * Overrides the read-only name of IFieldDescription with a settable one.
     */
    override var name: ShortName = name
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The expression that computes the field.
     */
    var expression: IExpression = adopt(expression)
        set(value) {
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(expression)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitExpressionFieldDescription(this, param)

    /**
     * The name is passed on as is. Only the expression is copied, with keepPosition handed to
     * copyChild and withPositionOf.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ExpressionFieldDescription =
        withPositionOf(ExpressionFieldDescription(name, copyChild(expression, keepPosition)), keepPosition)
}
