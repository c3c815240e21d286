package com.e1c.g5.treesql.execution

import com.e1c.g5.treesql.ITransactionInfoProvider

/**
 * Provides methods for transactions managements.
 */
interface ITreeSqlConnectionTransactionManager : ITransactionInfoProvider {
	/**
	 * Checks if transaction was started.
	 * @return true if started.
	 */
	fun isTransactionStarted(): Boolean

	/**
	 * Checks if this is the main transaction (created by beginTransaction()).
	 * @return true if main, false otherwise.
	 */
	fun isMainTransaction(): Boolean

	/**
	 * If current transaction is RollbackOnly.
	 * @return true, if transaction does not supposed to be successfully committed; otherwise, it returns false
	 */
	fun isRollbackOnly(): Boolean

	/**
	 * Retrieves underlying SQL server transaction ID, if available.
	 *
	 * @return transaction ID or null if it is not available
	 */
	override fun getTransactionId(): String?

	/** Creates new main transaction. */
	fun beginTransaction()

	/** Commit current transaction. */
	fun commit()

	/** Rollback current transaction. */
	fun rollback()
}
