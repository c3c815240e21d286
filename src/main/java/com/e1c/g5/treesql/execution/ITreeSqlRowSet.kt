package com.e1c.g5.treesql.execution

/**
 * TreeSQL row set interface.
 */
interface ITreeSqlRowSet : AutoCloseable, Iterable<ITreeSqlRow> {
    /** Return the column names and their types returned by query. */
    val columnsInfo: List<ColumnInfo>

    /**
     * Closes the resultSet and releases all resources associated with it.
     */
    override fun close()

    /**
     * Returns true if this resultSet is closed.
     */
    fun isClosed(): Boolean
}
