package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Checks a value computed from the statement before the statement runs.
 */
fun interface ISingleValueValidator {
    /** Throws when [value] is not acceptable. */
    fun validate(value: Any?)
}

/**
 * Checks a pair of values computed from the statement before the statement runs.
 */
fun interface IValuePairValidator {
    /** Throws when the pair [first], [second] is not acceptable. */
    fun validate(first: Any?, second: Any?)
}

/**
 * Ties expressions of a statement (constants or parameters) to a validator of their values.
 */
sealed class ValueValidatorBinding

/**
 * The value of [value] is checked by [validator].
 */
data class SingleValueValidatorBinding(
    val value: IExpression,
    val validator: ISingleValueValidator
) : ValueValidatorBinding()

/**
 * The values of [first] and [second] are checked together by [validator].
 */
data class ValuePairValidatorBinding(
    val first: IExpression,
    val second: IExpression,
    val validator: IValuePairValidator
) : ValueValidatorBinding()
