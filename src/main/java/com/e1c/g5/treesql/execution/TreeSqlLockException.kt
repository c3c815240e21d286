package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5rt.exceptions.model.IExceptionForSupportEngineer

/**
 * Исключение при ошибке блокировки записи
 */
class TreeSqlLockException(message: String? = null, cause: Throwable? = null) :
    TreeSqlExecutionException(true, message ?: IMessageList.messages.locking_error(), cause), IExceptionForSupportEngineer
