package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.misc.LongName

/**
 * Asks the [providers] in order; the first mapping found wins.
 */
class CompoundViewMappingProvider(private val providers: Array<IViewMappingProvider>) : IViewMappingProvider {
    /**
     * Earlier providers hide later ones for the same name; an empty array finds nothing.
     */
    override fun findMapping(name: LongName): ViewMapping? =
        providers.firstNotNullOfOrNull { it.findMapping(name) }
}
