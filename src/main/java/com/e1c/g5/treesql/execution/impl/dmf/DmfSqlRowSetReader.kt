/*
 * Exposes a DMF row set as a row-set reader whose current row is the row set itself, so values
 * must be read before next() advances.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.sql.ISqlRow
import com._1c.dmf.sql.ISqlRowSet
import com.e1c.g5.treesql.execution.impl.IDbRowReader

class DmfSqlRowSetReader(private val rowSet: ISqlRowSet) : IDmfRowSetReader<ISqlRow> {

    override fun next() = rowSet.next()

    override fun getRow(): ISqlRow = rowSet

    override fun getReader(): IDbRowReader<ISqlRow> = DmfSqlRowReader

    override fun close() {
        rowSet.close()
    }
}
