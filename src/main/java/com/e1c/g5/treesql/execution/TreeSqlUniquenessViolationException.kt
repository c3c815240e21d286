package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.execution.impl.IMessageList

/**
 * Исключение при нарушении уникальности
 */
class TreeSqlUniquenessViolationException(message: String? = null, cause: Throwable? = null) :
    TreeSqlExecutionException(true, message ?: IMessageList.messages.uniqueness_violation(), cause)
