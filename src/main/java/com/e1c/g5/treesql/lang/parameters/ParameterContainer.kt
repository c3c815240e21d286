package com.e1c.g5.treesql.lang.parameters

import com.e1c.g5.datalayer.misc.ShortName

/**
 * Parameter values of a query in the form of the language: base values, a [Collection] for a list of values.
 */
class ParameterContainer(values: Map<ShortName, Any?> = emptyMap()) {
    /**
     * Copied into a LinkedHashMap: the given order is kept, and later changes to the caller's map
     * never show here.
     */
    private val values: Map<ShortName, Any?> = LinkedHashMap(values)

    /**
     * Names of the parameters that have a value, in the order they were given.
     */
    val names: Set<ShortName>
        get() = values.keys

    /**
     * Returns the value of parameter [name].
     *
     * @throws NoSuchElementException when the parameter has no value
     */
    fun getValue(name: ShortName): Any? {
        // Tests the key rather than the value, so a parameter set to null returns null instead of
        // throwing.
        if (name !in values) throw NoSuchElementException("No value of parameter $name")
        return values[name]
    }

    override fun toString(): String = values.toString()

    companion object {
        /** The container without parameter values. */
        @JvmField
        val EMPTY = ParameterContainer()
    }
}
