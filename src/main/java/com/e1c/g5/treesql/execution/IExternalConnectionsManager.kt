package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.views.IExternalView
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase

/**
 * External connections manager.
 */
interface IExternalConnectionsManager : IExternalConnectionsManagerBase {
    /** Return all available connections and their identifiers. */
    fun getAllConnectionsWithId(): Sequence<Pair<Int, ExternalConnection>>

    /**
     * Returns the connection registered under connectionId, one of the identifiers listed by
     * allConnectionsWithId.
     */
    fun getConnection(connectionId: Int): ExternalConnection

    /**
     * Reset information about all transient value-based sources managed
     * by this external connections manager.
     */
    fun forgetAllTransientValueBasedSources()

    /**
     * Holds the value-based source [view], its columns named by [mapping], with [rows] (per row, a value a column)
     * as a transient view (in place of one of its name) until [forgetAllTransientValueBasedSources]; a manager without
     * them refuses.
     */
    fun addTransientValueBasedSource(view: IExternalView, mapping: ViewMapping, rows: List<List<Any?>>): Unit =
        throw UnsupportedOperationException("Value-based sources are not supported by $this")
}
