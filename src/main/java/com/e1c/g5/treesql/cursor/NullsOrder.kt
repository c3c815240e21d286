package com.e1c.g5.treesql.cursor

/**
 * Where NULL values go in an ascending order.
 */
enum class NullsOrder {
    /** NULL is lower than any other value. */
    First,

    /** NULL is greater than any other value. */
    Last,
}
