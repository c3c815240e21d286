/*
 * Adapts the sliced postprocessor to SQLite. With every flag off, LIKE is left as written,
 * external expressions are not walked, and neither GROUP BY nor NULL ordering is touched; only the
 * tuple transformer varies by subclass. It rewrites ROUND with a negative scale into a scale-0
 * ROUND, replaces assertions with TRUE and unwraps guarded values.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.lang.functions.RoundFunctionExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

import java.math.BigDecimal

internal open class SqLiteSpecificSlicedPostprocessorBase(
    tupleExpressionTransformer: ((ISlicedPostprocessorDependencies) -> TupleExpressionTransformer)?
) : SlicedPostprocessorBase(
    tupleExpressionTransformerProvider
        = tupleExpressionTransformer,
    transformLikeToMatchedUsingMySqlSupport
        = false,
    useMultiDmfSourceToSqlSupport = false,
    groupingWorkaroundRequired
        = false,
    orderingNullsPositionWorkaroundRequired
        = false,
    tupleInFromList = false
){
    override fun processFunctionExpression(dependencies: ISlicedPostprocessorDependencies, expression: FunctionExpression): IExpression {
        if (expression is RoundFunctionExpression && expression.scale < 0) {
            // Negative scale rounds to tens, hundreds and so on. With scale -2 the multiplier is
            // 100, so ROUND(x, -2) becomes ROUND(x / 100, 0) * 100, and 1234 gives 12.34, then 12,
            // then 1200.
            val multiplier = BigDecimal.TEN.pow(-expression.scale)

            return ArithmeticExpression.multiply(
                    RoundFunctionExpression(
                            ArithmeticExpression.divide(
                                    expression.operand.withoutParent(),
                                    ConstantExpression.number(multiplier)
                            ),
                            scale = 0
                    ),
                    ConstantExpression.number(multiplier)
            )
        }

        // Other functions, including ROUND with scale zero or above, go to the base hook
        // unchanged.
        return super.processFunctionExpression(dependencies, expression)
    }

    /**
     * These cases are caught before the base dispatch, so processDbGuardedValueExpression is never
     * reached here.
     */
    override fun processExpression(dependencies: ISlicedPostprocessorDependencies, expression: IExpression) : IExpression {
        when(expression) {
            is DbAssertExpression -> {
                // The assertion is dropped from the SQL and its condition is not checked by
                // SQLite.
                return ConstantExpression.boolTrue()
            }
            is DbGuardedValueExpression -> {
                // The wrapper is removed and its inner value, detached from it, takes its place.
                return expression.value.withoutParent()
            }
        }
        return super.processExpression(dependencies, expression)
    }
}
