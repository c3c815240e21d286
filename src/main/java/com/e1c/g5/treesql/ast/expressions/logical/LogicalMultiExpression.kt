package com.e1c.g5.treesql.ast.expressions.logical

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * Two or more conditions joined by one operator: `a AND b AND ...` or `a OR b OR ...`.
 */
class LogicalMultiExpression(operator: LogicalOperator, operands: List<IExpression>) : QueryNodeBase(), IExpression {
    /**
     * The operator.
     */
    val operator: LogicalOperator = operator

    /**
     * The conditions, in order.
     */
    val operands: MutableList<IExpression> = childList(operands)

    /**
     * The children are the operand list itself, in order. The operator is a plain enum value, not
     * a node.
     */
    override val childNodes: List<IQueryNode>
        get() = operands

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitLogicalMultiExpression(this, param)

    /**
     * The operator is passed as is. Each operand is copied, so the copy owns a new list of new
     * nodes.
     */
    override fun deepCopyRaw(keepPosition: Boolean): LogicalMultiExpression =
        withPositionOf(LogicalMultiExpression(operator, copyChildren(operands, keepPosition)), keepPosition)

    /**
     * Builders of logical nodes.
     */
    companion object Description : IQueryNodeDescription {
        /**
         * [operands] (which must have no parent) joined by [operator].
         */
        fun create(operator: LogicalOperator, vararg operands: IExpression): LogicalMultiExpression =
            LogicalMultiExpression(operator, operands.toList())
    }
}
