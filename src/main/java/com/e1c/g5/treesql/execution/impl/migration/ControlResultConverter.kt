/*
 * Turns a raw control-query row into domain values. It first checks that the row is long enough to
 * reach the highest column any mapping slot uses. It then reads one value for each listed domain
 * column index through the row reader.
 */
package com.e1c.g5.treesql.execution.impl.migration

import com._1c.dmf.migrator.IControlResultRowConverter
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReader

/**
 * A row converter implementation for control query result.
 */
class ControlResultConverter(
    private val domainColumnIndices: List<Int>,
    private val maxSlicedColumnIndex: Int,
    private val rowReader: ITreeSqlRowReader<List<Any?>>,
) : IControlResultRowConverter {
    override fun readRow(row: List<Any?>): List<Any?> {
        // A row that is too short throws IllegalArgumentException before any value is read.
        require(row.size > maxSlicedColumnIndex) {
            "Expected row to has at least ${maxSlicedColumnIndex + 1} columns, but got ${row.size}"
        }
        return domainColumnIndices.map { rowReader.readValue(row, it) }
    }
}
