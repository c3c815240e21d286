/*
 * Adapts SourceExpressions.isNull into a stateless one-argument function object that builds an
 * is-null test on one operand.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.IsNullSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object IsNullExpression : (SourceExpression) -> IsNullSourceExpression {
    override fun invoke(operand: SourceExpression): IsNullSourceExpression =
        SourceExpressions.isNull(operand)
}
