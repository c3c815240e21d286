package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * A parameter whose value is not given by the caller but derived, when the statement runs, from
 * other parameters and constants.
 */
sealed class DerivativeParameter

/**
 * Its value is the value of [expression].
 */
data class ExpressionDerivativeParameter(
    val expression: IExpression
) : DerivativeParameter()

/**
 * Its value is the value of [value] passed through [transformer].
 */
data class SingleValueTransformingDerivativeParameter(
    val value: IExpression,
    val transformer: SingleValueTransformer
) : DerivativeParameter()

/**
 * Its value is the values of [first] and [second] passed through [transformer].
 */
data class ValuePairTransformingDerivativeParameter(
    val first: IExpression,
    val second: IExpression,
    val transformer: ValuePairTransformer
) : DerivativeParameter()

/**
 * Turns one value into another. Equal transformers must give equal results, since derivative
 * parameters are compared (and shared) by them.
 */
abstract class SingleValueTransformer {
    /** Returns the transformed [value]. */
    abstract fun transform(value: Any?): Any?
}

/**
 * Turns a pair of values into one value. Equal transformers must give equal results.
 */
abstract class ValuePairTransformer {
    /** Returns the value made of [first] and [second]. */
    abstract fun transform(first: Any?, second: Any?): Any?
}
