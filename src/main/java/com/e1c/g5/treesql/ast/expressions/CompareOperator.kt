package com.e1c.g5.treesql.ast.expressions

/**
 * The operator of a [CompareExpression].
 */
enum class CompareOperator {
    /** `=` */
    EQ,

    /** `<>` */
    NOT_EQ,

    /** `<` */
    LESS,

    /** `<=` */
    LESS_OR_EQ,

    /** `>` */
    GREATER,

    /** `>=` */
    GREATER_OR_EQ,
}
