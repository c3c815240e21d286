/*
 * Adapts SourceExpressions.modulo into a stateless function object that builds a modulo expression
 * node from two operands.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.ModuloSourceExpression
import com._1c.dmf.source.expression.SourceExpressions

internal object ArithmeticModulo : (SourceExpression, SourceExpression) -> ModuloSourceExpression {
    /**
     * Operands keep their order, because modulo is not commutative.
     */
    override fun invoke(left: SourceExpression, right: SourceExpression): ModuloSourceExpression =
        SourceExpressions.modulo(left, right)
}
