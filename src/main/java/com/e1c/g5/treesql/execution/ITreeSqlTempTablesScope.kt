package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITempTableView

/**
 * Represents a scope for temporary tables managed during TreeSQL operations.
 * Extends [AutoCloseable] for determining when a scope is closed.
 */
interface ITreeSqlTempTablesScope : AutoCloseable {

    /**
     * Unique identifier for the scope.
     */
    val scopeId: Int

    /**
     * List of included temporary table scopes.
     */
    val includedScopes: List<ITreeSqlTempTablesScope>

    /**
     * Closes the temporary table scope.
     */
    override fun close()

    /**
     * Indicates whether the scope is closed.
     */
    fun isClosed(): Boolean

    /**
     * Map of temporary tables managed by the scope.
     */
    fun getTempTables(): Map<LongName, ITempTableView>
}
