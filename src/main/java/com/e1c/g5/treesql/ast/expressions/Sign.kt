package com.e1c.g5.treesql.ast.expressions

/**
 * The sign of a [UnarySignExpression].
 */
enum class Sign {
    /** Unary `+`. */
    PLUS,

    /** Unary `-`. */
    MINUS,
}
