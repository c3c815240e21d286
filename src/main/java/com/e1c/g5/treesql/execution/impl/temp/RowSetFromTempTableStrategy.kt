/*
 * Lists three options for taking a row set from a temp table.
 */
package com.e1c.g5.treesql.execution.impl.temp

enum class RowSetFromTempTableStrategy {
    USUAL,
    DETACH_ALWAYS,
    DETACH_IN_TRANSACTION,
}
