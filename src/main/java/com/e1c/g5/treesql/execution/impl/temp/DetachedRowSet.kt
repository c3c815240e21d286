package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.execution.ITreeSqlConstantRowSet
import com.e1c.g5.treesql.execution.ITreeSqlRow
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager

/** The rows of [rowSet] read whole into memory and [rowSet] closed, so no DB cursor stays open on their temp table. */
private class DetachedRowSet(private val connectionManager: TreeSqlConnectionManager, rowSet: ITreeSqlRowSet) : ITreeSqlConstantRowSet {
    override val columnsInfo = rowSet.columnsInfo
    /**
     * Initializers run in order, so the rows are read and the source closed before init registers
     * this set. A failed read closes the source and registers nothing.
     */
    private val rows = rowSet.use { it.toList() }
    private var closed = false

    init {
        connectionManager.rowSetCreated(this)
    }

    /**
     * After close, iteration throws; before it, each call gives a fresh iterator over the same
     * rows.
     */
    override fun iterator(): Iterator<ITreeSqlRow> =
        if (closed) throw TreeSqlExecutionException(true, IMessageList.messages.row_set_is_closed()) else rows.iterator()

    override fun close() {
        // Only the first close is reported to the manager; later calls change nothing.
        if (!closed) connectionManager.rowSetClosed(this)
        closed = true
    }

    override fun isClosed() = closed
}

/** [rowSet], read from a temp table, detached or not as [RowSetFromTempTableStrategy] of the DB says. */
internal fun detachTempTableRows(connectionManager: TreeSqlConnectionManager, rowSet: ITreeSqlRowSet): ITreeSqlRowSet =
    when (getTempTableStrategy(connectionManager.databaseType).rowSetFromTempTableStrategy) {
        RowSetFromTempTableStrategy.USUAL -> rowSet
        // Outside a transaction, the rows are returned as read, without copying.
        RowSetFromTempTableStrategy.DETACH_IN_TRANSACTION -> if (connectionManager.isTransactionStarted()) DetachedRowSet(connectionManager, rowSet) else rowSet
        RowSetFromTempTableStrategy.DETACH_ALWAYS -> DetachedRowSet(connectionManager, rowSet)
    }
