package com.e1c.g5.treesql.execution

import com.e1c.g5.treesql.execution.bulk.IBulkExecutor

/**
 * TreeSQL database connection interface.
 */
interface ITreeSqlConnection : ITreeSqlExecutor, AutoCloseable, ITreeSqlConnectionTransactionManager,
		ITreeSqlConnectionTempTablesManager {
	/** Closes the connection and releases all resources associated with it. */
	override fun close()

	/** Returns true if this connection is closed. */
	val isClosed: Boolean

	/** Returns bulk executor. */
	val bulkExecutor: IBulkExecutor

	/** Returns bulk executor, using [tempTablesScope]. */
	fun getBulkExecutor(tempTablesScope: ITreeSqlTempTablesScope): IBulkExecutor

	/**
	 * Substitutes the reason of the rollback-only state with [exception].
	 */
	fun substituteRollbackOnlyErrorReason(exception: Exception)

	/** Interrupter of current connection statements. */
	val interrupter: ITreeSqlInterrupter
}
