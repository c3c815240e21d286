/*
 * Adapts SourceExpressions.notNull into a stateless one-argument function object that builds a
 * not-null test on one operand.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.NotNullSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object NotNullExpression : (SourceExpression) -> NotNullSourceExpression {
    override fun invoke(operand: SourceExpression): NotNullSourceExpression =
        SourceExpressions.notNull(operand)
}
