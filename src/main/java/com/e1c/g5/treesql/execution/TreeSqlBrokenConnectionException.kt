package com.e1c.g5.treesql.execution

import com.e1c.g5.treesql.execution.impl.IMessageList

/**
 * It's thrown if a connection was broken
 */
class TreeSqlBrokenConnectionException internal constructor(
) : TreeSqlConnectionException(false, IMessageList.messages.broken_connection())
