/*
 * Adapts SourceExpressions.divide into a stateless function object that builds a divide expression
 * node from two operands.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.DivideSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object ArithmeticDivide : (SourceExpression, SourceExpression) -> DivideSourceExpression {
    /**
     * Operands are passed in order, since swapping them would change the division.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): DivideSourceExpression =
        SourceExpressions.divide(left, right)
}
