/*
 * Holds the view names, connection info and any functions that come from one custom source, and
 * builds the view list only when it is asked for.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IExternalView
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.datalayer.eapi.ICustomConnectionInfo

/**
 * Collection of external views originating from a single custom source.
 */
class ExternalCustomConnection(
    override val viewNames: Iterable<LongName>,
    val connectionInfo: ICustomConnectionInfo,
    val functions: Collection<TreeSqlFunction> = emptySet(),
    private val viewsSupplier: () -> List<IExternalView>
) : IExternalConnection {
    /**
     * Calls viewsSupplier on every read, so the list is not cached and two reads can differ.
     */
    override val views: List<IExternalView>
        get() = viewsSupplier()
}
