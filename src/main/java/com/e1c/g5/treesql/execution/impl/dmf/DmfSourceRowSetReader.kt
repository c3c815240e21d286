/*
 * Adapts a DMF row set for readers: callers advance with next(), read getRow() through the shared
 * DmfSourceRowReader, then close() the underlying set.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.IRow
import com._1c.dmf.source.IRowSet
import com.e1c.g5.treesql.execution.impl.IDbRowReader

internal class DmfSourceRowSetReader(
    private val rowSet: IRowSet
) : IDmfRowSetReader<IRow> {
    override fun next(): Boolean = rowSet.next()

    override fun getRow(): IRow = rowSet.row

    override fun getReader(): IDbRowReader<IRow> {
        return DmfSourceRowReader
    }

    override fun close() {
        rowSet.close()
    }
}
