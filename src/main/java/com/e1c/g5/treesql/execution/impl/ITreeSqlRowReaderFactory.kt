package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.lang.execution.ColumnMapping

/**
 * Only createReader is generic, so one factory builds readers for any row type TRow from an
 * IDbRowReader and column mappings.
 */
interface ITreeSqlRowReaderFactory {
    fun <TRow> createReader(dbRowReader: IDbRowReader<TRow>, mappings: List<ColumnMapping>): ITreeSqlRowReader<TRow>
}
