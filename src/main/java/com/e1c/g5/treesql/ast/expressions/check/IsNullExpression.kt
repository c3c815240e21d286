/*
 * Represents a null test as a node with one replaceable child and a fixed flag choosing IS NOT
 * NULL. The flag is not a node, so it appears in no childNodes list, but it is carried into every
 * deep copy.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `operand IS [NOT] NULL`.
 */
class IsNullExpression(operand: IExpression, not: Boolean = false) : QueryNodeBase(), IExpression {
    /**
     * The value checked.
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // Swapping the operand goes through replaceChild rather than a direct assignment.
            field = replaceChild(field, value)
        }

    /**
     * Whether this is the `IS NOT NULL` form.
     */
    val not: Boolean = not

    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitIsNullExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): IsNullExpression =
        withPositionOf(IsNullExpression(copyChild(operand, keepPosition), not), keepPosition)
}
