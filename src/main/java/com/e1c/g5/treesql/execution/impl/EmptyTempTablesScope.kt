package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope

/**
 * The scope of statements that see no temp tables. It reports itself closed, so the transient
 * view providers skip it and never ask a temp tables manager about its id.
 */
internal object EmptyTempTablesScope : ITreeSqlTempTablesScope {
    /** Not an id of any real scope (those are never negative). */
    override val scopeId: Int
        get() = -1

    /**
     * With no included scopes, a restricted batch's DML sees only this scope, which is closed, so
     * it is never taken as changing a temp table.
     */
    override val includedScopes: List<ITreeSqlTempTablesScope>
        get() = emptyList()

    /** There is nothing to release. */
    override fun close() {}

    /**
     * It reports closed from the start, so a caller closing it changes nothing.
     */
    override fun isClosed(): Boolean = true

    override fun getTempTables(): Map<LongName, ITempTableView> = emptyMap()
}
