package com.e1c.g5.treesql.lang.execution

/**
 * A column of a DB result row.
 */
data class DbColumn(
    /** The 0-based position of the column in the row. */
    val index: Int
)
