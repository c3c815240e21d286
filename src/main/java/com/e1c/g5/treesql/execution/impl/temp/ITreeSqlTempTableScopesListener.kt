/*
 * Is notified with a scope's id when that scope is created or closed.
 */
package com.e1c.g5.treesql.execution.impl.temp

interface ITreeSqlTempTableScopesListener {
    fun scopeCreated(id: Int)
    fun scopeClosed(id: Int)
}
