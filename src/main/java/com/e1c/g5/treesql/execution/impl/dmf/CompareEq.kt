/*
 * Adapts SourceExpressions.eq into a stateless function object that builds an equality comparison
 * node from two operands.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.EqSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object CompareEq : (SourceExpression, SourceExpression) -> EqSourceExpression {
    override fun invoke(left: SourceExpression, right: SourceExpression): EqSourceExpression =
        SourceExpressions.eq(left, right)
}
