/*
 * Answers every lookup with absence: no external views, and no transient view, mapping or
 * connection id, for any name.
 */
package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.INamedView

/**
 * A manager without external connections and transient sources: finds nothing.
 */
object FakeExternalConnectionsManagerBase : IExternalConnectionsManagerBase {
    override fun findExternalView(name: LongName): List<INamedView> = emptyList()

    override fun findTransientView(name: LongName): INamedView? = null

    override fun findTransientViewMapping(name: LongName): ViewMapping? = null

    override fun findViewConnectionId(name: LongName): Int? = null
}
