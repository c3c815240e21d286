/*
 * Callback pair invoked when an ITreeSqlRowSet is created and when it is closed.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.execution.ITreeSqlRowSet

interface IRowSetListener {
    fun rowSetCreated(rowSet: ITreeSqlRowSet)
    fun rowSetClosed(rowSet: ITreeSqlRowSet)
}
