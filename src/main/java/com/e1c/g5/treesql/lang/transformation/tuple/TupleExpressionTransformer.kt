package com.e1c.g5.treesql.lang.transformation.tuple

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ParameterSlice
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * Rewrites comparisons of tuples (and of values sliced into several columns) into comparisons of their components.
 */
class TupleExpressionTransformer(
    private val typeCalculator: ITypeCalculator,
    private val slicedParameters: Map<ShortName, ParameterSlice>,
    /** Whether every tuple comparison is expanded, also those the DBMS could compare as row values. */
    private val expandTupleComparisons: Boolean = false,
    /** Applied to the parameter expressions the rewrite creates; `null` leaves them as they are. */
    private val parameterTypeProcessor: ((IExpression) -> IExpression)? = null,
    /** Applied to the component expressions the rewrite creates; `null` leaves them as they are. */
    private val transformer: ((IExpression) -> IExpression)? = null
) {
    /**
     * Returns [expression] with its tuple comparisons rewritten.
     */
    fun transform(expression: IExpression): IExpression {
        TODO("issue 6: rewrite of tuple comparisons")
    }
}
