package com.e1c.g5.treesql.ast.expressions.logical

/**
 * The operator of a [LogicalMultiExpression].
 */
enum class LogicalOperator {
    /** `AND` */
    AND,

    /** `OR` */
    OR,
}
