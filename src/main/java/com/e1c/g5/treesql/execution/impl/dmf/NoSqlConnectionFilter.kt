/*
 * A predicate that is true only when the value is a NoSqlExternalConnection; null yields false.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com.e1c.g5.treesql.execution.NoSqlExternalConnection

object NoSqlConnectionFilter : (Any?) -> Boolean {
    override fun invoke(connection: Any?): Boolean =
        connection is NoSqlExternalConnection
}
