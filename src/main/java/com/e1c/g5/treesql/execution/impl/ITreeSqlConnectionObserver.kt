package com.e1c.g5.treesql.execution.impl

/**
 * Every callback has an empty default body, so implementers override only the events they need.
 */
interface ITreeSqlConnectionObserver {
    fun beforeCloseConnection() {}

    fun afterBeginTransaction() {}

    fun afterCommitTransaction() {}

    fun afterRollbackTransaction() {}
}
