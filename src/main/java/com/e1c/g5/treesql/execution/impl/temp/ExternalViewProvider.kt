/*
 * Resolves views by name through the external connections manager, combining external views with a
 * transient view of the same name. Listing all views always returns an empty list, and lookup by
 * reference type always returns null.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5rt.types.utils.QNames

class ExternalViewProvider(
    private val externalConnectionsManager: IExternalConnectionsManagerBase
) : IViewProvider {

    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> {
        // The owner name is ignored. External views come first, and a transient view, if one is
        // found, is appended. For example, two external views plus a transient one give three
        // entries, and with no transient view the external list is returned as is.
        return externalConnectionsManager.findExternalView(name)
            .let { views ->
                externalConnectionsManager.findTransientView(name)
                    ?.let { if (views.isEmpty()) listOf(it) else views + it }
                    ?: views
            }
    }

    override fun getAllViews(): List<INamedView> {
        return emptyList()
    }

    override fun findView(type: IReferenceType): IReferenceView? {
        return null
    }
}
