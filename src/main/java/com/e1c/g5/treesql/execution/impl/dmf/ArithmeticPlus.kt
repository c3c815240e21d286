/*
 * Adapts SourceExpressions.plus into a stateless function object that builds a plus expression
 * node from two operands.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.PlusSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object ArithmeticPlus : (SourceExpression, SourceExpression) -> PlusSourceExpression {
    /**
     * The return type is the specific PlusSourceExpression, not the general SourceExpression.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): PlusSourceExpression =
        SourceExpressions.plus(left, right)
}
