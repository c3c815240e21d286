package com.e1c.g5.treesql.ast.expressions.aggregate

/**
 * The function of a [UnaryAggregateExpression].
 */
enum class UnaryAggregateFunction {
    /** The average. */
    AVG,

    /** The number of non-null values. */
    COUNT,

    /** The greatest value. */
    MAX,

    /** The least value. */
    MIN,

    /** The sum. */
    SUM,
}
