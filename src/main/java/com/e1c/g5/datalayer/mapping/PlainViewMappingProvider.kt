package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.misc.LongName

/**
 * The DB tables and columns a caller gives, by view name.
 */
class PlainViewMappingProvider(private val mappings: Map<LongName, ViewMapping>) : IViewMappingProvider {
    /**
     * Keys match only when both namespace and plain name are equal.
     */
    override fun findMapping(name: LongName): ViewMapping? = mappings[name]
}
