/*
 * Wraps SourceExpressions.or as a two-argument Kotlin function object that joins two boolean
 * source expressions into one OR expression.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.expression.BooleanSourceExpression
import com._1c.dmf.source.expression.OrSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

private object OrExpressionFunction : (BooleanSourceExpression, BooleanSourceExpression) -> OrSourceExpression {
    override fun invoke(left: BooleanSourceExpression, right: BooleanSourceExpression): OrSourceExpression {
        return SourceExpressions.or(left, right)
    }
}
