package com.e1c.g5.datalayer.misc

/**
 * An error computing a value (overflow, division by zero, bad conversion), on the DBMS side or in
 * the engine.
 */
open class TreeSqlComputationException(
    message: String? = null,
    cause: Throwable? = null
) : TreeSqlExecutionException(true, message, cause)
