package com.e1c.g5.treesql.ast.statements

/**
 * Kind of a join of two FROM list items.
 */
enum class JoinType {
    /** INNER JOIN. */
    INNER,

    /** LEFT JOIN. */
    LEFT,

    /** RIGHT JOIN. */
    RIGHT,

    /** FULL JOIN. */
    FULL,
}
