/*
 * Adapts SourceExpressions.lt into a stateless function object that builds a less-than comparison
 * node.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.LtSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object CompareLt : (SourceExpression, SourceExpression) -> LtSourceExpression {
    /**
     * Operand order matters, because swapping the operands reverses the comparison.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): LtSourceExpression =
        SourceExpressions.lt(left, right)
}
