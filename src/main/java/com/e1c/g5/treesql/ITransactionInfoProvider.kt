package com.e1c.g5.treesql

/**
 * Tells about the current transaction.
 */
interface ITransactionInfoProvider {
    /**
     * Returns the DBMS's id of the current transaction, or null when it is not available.
     */
    fun getTransactionId(): String?
}
