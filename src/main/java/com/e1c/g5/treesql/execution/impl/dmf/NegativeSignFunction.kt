/*
 * Wraps SourceExpressions.negative as a one-argument Kotlin function object, turning a source
 * expression into its unary negative form.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.SourceExpressions
import com._1c.dmf.source.expression.UnaryNegativeSourceExpression

private object NegativeSignFunction : (SourceExpression) -> UnaryNegativeSourceExpression {
    override fun invoke(expression: SourceExpression): UnaryNegativeSourceExpression {
        return SourceExpressions.negative(expression)
    }
}
