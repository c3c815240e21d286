/*
 * Adapts SourceExpressions.neq into a stateless function object that builds an inequality
 * comparison node from two operands.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.NeqSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object CompareNeq : (SourceExpression, SourceExpression) -> NeqSourceExpression {
    /**
     * The return type is the specific NeqSourceExpression, not the general SourceExpression.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): NeqSourceExpression =
        SourceExpressions.neq(left, right)
}
