/*
 * Cursor contract: advance with next() until it returns false, read getRow() through getReader(),
 * then close.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com.e1c.g5.treesql.execution.impl.IDbRowReader

interface IDmfRowSetReader<TRow> : AutoCloseable {
    fun next(): Boolean

    fun getRow(): TRow

    fun getReader(): IDbRowReader<TRow>
}
