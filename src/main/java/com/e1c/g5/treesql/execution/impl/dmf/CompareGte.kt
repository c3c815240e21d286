/*
 * Adapts SourceExpressions.gte into a stateless function object that builds a greater-or-equal
 * comparison node.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.GteSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object CompareGte : (SourceExpression, SourceExpression) -> GteSourceExpression {
    /**
     * Operand order matters, because swapping the operands reverses the comparison.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): GteSourceExpression =
        SourceExpressions.gte(left, right)
}
