/*
 * Reads one column value, which may be null, from a row of type TRow by column index.
 */
package com.e1c.g5.treesql.execution.impl

interface ITreeSqlRowReader<TRow> {
    fun readValue(dbRow: TRow, columnIndex: Int): Any?
}
