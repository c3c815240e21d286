/*
 * Adapts SourceExpressions.lte into a stateless function object that builds a less-or-equal
 * comparison node.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.LteSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object CompareLte : (SourceExpression, SourceExpression) -> LteSourceExpression {
    /**
     * Operand order matters, because swapping the operands reverses the comparison.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): LteSourceExpression =
        SourceExpressions.lte(left, right)
}
