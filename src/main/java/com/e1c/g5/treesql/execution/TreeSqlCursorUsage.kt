package com.e1c.g5.treesql.execution

/**
 * TreeSql cursor using flags
 */
enum class TreeSqlCursorUsage {
    /**
     * Cursor must be used automatically
     */
    AUTO,

    /**
     * Cursor must be used unconditionally
     */
    YES,

    /**
     * Cursor must be NOT used unconditionally
     */
    NO
}
