package com.e1c.g5.datalayer.misc

/**
 * A time zone named in a statement is not known to the DBMS.
 */
open class TreeSqlInvalidTimeZoneException(
    message: String? = null,
    cause: Throwable? = null
) : TreeSqlExecutionException(true, message, cause)
