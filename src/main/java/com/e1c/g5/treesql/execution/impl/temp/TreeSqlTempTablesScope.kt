/*
 * Public handle of one scope: closing, the closed check and the table listing each forward the
 * scope id to the internal manager, which keeps every table and mapping. Closing a handle twice
 * does nothing.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope

class TreeSqlTempTablesScope(
    private val tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
    override val scopeId: Int,
    override val includedScopes: List<ITreeSqlTempTablesScope>,
) : ITreeSqlTempTablesScope {
    override fun close() {
        tempTablesManagerInternal.closeScope(scopeId)
    }

    override fun isClosed(): Boolean {
        return tempTablesManagerInternal.isScopeClosed(scopeId)
    }

    override fun getTempTables(): Map<LongName, ITempTableView> = tempTablesManagerInternal.getScopeViews(scopeId)
}
