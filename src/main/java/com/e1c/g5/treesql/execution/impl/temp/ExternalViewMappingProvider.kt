/*
 * Answers view-mapping lookups by name through the external connections manager's transient view
 * mappings, passing its result on unchanged, including null.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase

class ExternalViewMappingProvider(
    private val externalConnectionsManager: IExternalConnectionsManagerBase
) : IViewMappingProvider {

    override fun findMapping(name: LongName): ViewMapping? {
        return externalConnectionsManager.findTransientViewMapping(name)
    }
}
