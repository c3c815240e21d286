/*
 * Adapts SourceExpressions.gt into a stateless function object that builds a greater-than
 * comparison node.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.GtSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object CompareGt : (SourceExpression, SourceExpression) -> GtSourceExpression {
    /**
     * Operand order matters, because swapping the operands reverses the comparison.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): GtSourceExpression =
        SourceExpressions.gt(left, right)
}
