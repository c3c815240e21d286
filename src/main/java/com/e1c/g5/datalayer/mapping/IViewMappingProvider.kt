package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.misc.LongName

/**
 * Gives the DB mapping of views by their names.
 */
interface IViewMappingProvider {
    /**
     * The mapping of the view [name], or `null` when this provider does not know the view.
     */
    fun findMapping(name: LongName): ViewMapping?

    /**
     * The mapping of the view [name]; throws [IllegalArgumentException] when this provider does not
     * know the view.
     */
    fun getMapping(name: LongName): ViewMapping =
        findMapping(name) ?: throw IllegalArgumentException("No mapping of view $name")
}
