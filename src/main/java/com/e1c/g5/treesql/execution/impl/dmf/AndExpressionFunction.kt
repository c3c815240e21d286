/*
 * Wraps SourceExpressions.and as a two-argument Kotlin function object that joins two boolean
 * source expressions into one AND expression.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.expression.AndSourceExpression
import com._1c.dmf.source.expression.BooleanSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

private object AndExpressionFunction : (BooleanSourceExpression, BooleanSourceExpression) -> AndSourceExpression {
    override fun invoke(left: BooleanSourceExpression, right: BooleanSourceExpression): AndSourceExpression {
        return SourceExpressions.and(left, right)
    }
}
