package com.e1c.g5.treesql.ast.statements

/**
 * How a union part is joined to the parts before it.
 */
enum class UnionType {
    /** UNION ALL: duplicates are kept. */
    ALL,

    /** UNION: duplicates are removed. */
    DISTINCT,
}
