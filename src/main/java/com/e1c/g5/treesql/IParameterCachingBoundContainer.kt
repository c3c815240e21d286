package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName
import java.util.SortedMap
import java.util.TreeMap

/**
 * Collects, while a statement is processed, how each parameter bounds the caching of the result.
 */
interface IParameterCachingBoundContainer {
    /**
     * Records that the processed statement depends on parameter [name] as much as [bound] says.
     */
    fun registerBound(name: ShortName, bound: ParameterCachingBound)
}

/**
 * Keeps the strongest bound registered for each parameter, sorted by name.
 */
class ParameterCachingBoundContainer : IParameterCachingBoundContainer {
    /**
     * Sorted by name, so bounds come in the same order whatever the registration order.
     */
    private val boundsByName = TreeMap<ShortName, ParameterCachingBound>()

    /** The registered bounds, sorted by parameter name. */
    val bounds: SortedMap<ShortName, ParameterCachingBound>
        get() = boundsByName

    override fun registerBound(name: ShortName, bound: ParameterCachingBound) {
        val current = boundsByName[name]
        // Enum order decides strength: TYPE_DESCRIPTION replaces NONE, never the reverse;
        // reordering the constants changes this.
        if (current == null || current < bound) {
            boundsByName[name] = bound
        }
    }
}

/**
 * A container that keeps nothing, for processing whose result is not cached.
 */
object FakeParameterCachingBoundContainer : IParameterCachingBoundContainer {
    /**
     * Registered bounds are dropped, so nothing here limits caching.
     */
    override fun registerBound(name: ShortName, bound: ParameterCachingBound) {
        // nothing is kept
    }
}
