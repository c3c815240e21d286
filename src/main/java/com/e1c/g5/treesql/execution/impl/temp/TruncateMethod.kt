package com.e1c.g5.treesql.execution.impl.temp

/** Способы очистки временной таблицы. */
enum class TruncateMethod {
    /**
     * Ways to clear a temporary table: truncate it, delete its rows, or drop and create it again.
     */
    TRUNCATE,
    DELETE,
    RECREATE,
}
