package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.INamedView

/**
 * Finds the views that come from external connections and the transient (value-based) sources.
 */
interface IExternalConnectionsManagerBase {
    /**
     * Returns the views of external connections named [name]; empty when there is none.
     */
    fun findExternalView(name: LongName): List<INamedView>

    /**
     * Returns the transient (value-based) source view named [name], or null.
     */
    fun findTransientView(name: LongName): INamedView?

    /**
     * Returns the mapping of the transient (value-based) source view named [name], or null.
     */
    fun findTransientViewMapping(name: LongName): ViewMapping?

    /**
     * Returns the id of the external connection that holds the view named [name], or null when
     * the view is not external.
     */
    fun findViewConnectionId(name: LongName): Int?
}
