package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5rt.exceptions.model.IExceptionForSupportEngineer

/**
 * Generic exception thrown if TreeSql can't complete its work because of a connection problem
 */
open class TreeSqlConnectionException internal constructor(
    isRecoverable: Boolean,
    message: String? = null,
    cause: Throwable? = null
) : TreeSqlExecutionException(isRecoverable, message, cause), IExceptionForSupportEngineer
