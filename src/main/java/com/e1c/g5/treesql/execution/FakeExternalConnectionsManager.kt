/*
 * Manager with no external connections: lookup by id throws, enumeration is empty and forgetting
 * sources does nothing. FakeExternalConnectionsManagerBase supplies the base interface.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase

object FakeExternalConnectionsManager : IExternalConnectionsManager,
    IExternalConnectionsManagerBase by FakeExternalConnectionsManagerBase {

    /**
     * No id is valid here, so every call throws.
     */
    override fun getConnection(connectionId: Int): ExternalConnection {
        throw UnsupportedOperationException()
    }

    override fun getAllConnectionsWithId(): Sequence<Pair<Int, ExternalConnection>> {
        return emptySequence()
    }

    override fun forgetAllTransientValueBasedSources() {
        // nothing
    }
}
