package com.e1c.g5.datalayer.misc

/**
 * An error while executing a TreeSQL statement. Raised inside an active transaction, it makes the
 * transaction rollback-only.
 *
 * @property isRecoverable whether the connection stays usable after the error (the statement failed,
 * not the connection)
 */
open class TreeSqlExecutionException(
    val isRecoverable: Boolean,
    message: String? = null,
    cause: Throwable? = null
) : RuntimeException(message ?: cause?.message, cause)
