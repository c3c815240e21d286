package com.e1c.g5.treesql.execution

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
}
