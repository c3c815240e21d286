package com.e1c.g5.treesql.ast.expressions

/**
 * The operator of an [ArithmeticExpression].
 */
enum class ArithmeticOperation {
    /** `+` */
    ADDITION,

    /** `-` */
    SUBTRACTION,

    /** `*` */
    MULTIPLICATION,

    /** `/` */
    DIVISION,

    /** `%` */
    MODULO,
}
