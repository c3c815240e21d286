/*
 * Adapts SourceExpressions.subtract into a stateless function object that builds a subtract
 * expression node.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.SourceExpressions
import com._1c.dmf.source.expression.SubtractSourceExpression

internal object ArithmeticSubtract : (SourceExpression, SourceExpression) -> SubtractSourceExpression {
    /**
     * Operands stay in order, as subtraction is not commutative.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): SubtractSourceExpression =
        SourceExpressions.subtract(left, right)
}
