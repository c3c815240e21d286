package com.e1c.g5.treesql.execution.cache

/**
 * Whether a statement's processing result may be cached.
 */
enum class TreeSqlCacheUsage {
    /** Cache the processed statement. */
    TRUE,

    /** Do not cache it. */
    FALSE,

    /** Let the executor decide (the default). */
    AUTO,
}
