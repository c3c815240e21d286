/*
 * Adapts SourceExpressions.multiply into a stateless function object that builds a multiply
 * expression node from two operands.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.MultiplySourceExpression
import com._1c.dmf.source.expression.SourceExpressions

/**
 * As a singleton with no state, one instance serves every call.
 */
internal object ArithmeticMultiply : (SourceExpression, SourceExpression) -> MultiplySourceExpression {
    override fun invoke(left: SourceExpression, right: SourceExpression): MultiplySourceExpression =
        SourceExpressions.multiply(left, right)
}
