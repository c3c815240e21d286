/*
 * Wraps SourceExpressions.positive as a one-argument Kotlin function object, turning a source
 * expression into its unary positive form.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.SourceExpressions
import com._1c.dmf.source.expression.UnaryPositiveSourceExpression

private object PositiveSignFunction : (SourceExpression) -> UnaryPositiveSourceExpression {
    override fun invoke(expression: SourceExpression): UnaryPositiveSourceExpression {
        return SourceExpressions.positive(expression)
    }
}
