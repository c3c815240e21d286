package com.e1c.g5.treesql.ast.misc

/**
 * Direction of an ORDER BY item.
 */
enum class OrderDirection {
    /** Ascending. */
    ASC,

    /** Descending. */
    DESC,
}
