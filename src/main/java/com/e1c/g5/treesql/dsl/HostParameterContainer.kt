package com.e1c.g5.treesql.dsl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.parameters.EmptyHostParameterContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer

/**
 * Parameter values of a query, set by name:
 * `HostParameterContainer().set("from", date).set("kinds", listOf(1, 2))`.
 */
class HostParameterContainer : IHostParameterContainer {
    /**
     * LinkedHashMap keeps names in the order first set; setting a name again keeps its position in
     * names.
     */
    private val values = LinkedHashMap<ShortName, Any?>()

    override val names: Set<ShortName>
        get() = values.keys

    override fun getValue(name: ShortName): Any? {
        // The check tells a parameter never set apart from one set to null, since values[name]
        // gives null for both.
        if (name !in values) throw NoSuchElementException("No value of parameter $name")
        return values[name]
    }

    /**
     * Sets the value of parameter [name] (replacing an earlier one) and returns this container.
     */
    fun set(name: ShortName, value: Any?): HostParameterContainer {
        values[name] = value
        return this
    }

    /**
     * Sets the value of the parameter with the unqualified name [name] and returns this container.
     */
    fun set(name: String, value: Any?): HostParameterContainer = set(ShortName.unqualified(name), value)

    override fun toString(): String = values.toString()

    companion object {
        /**
         * Returns the container without parameter values.
         */
        @JvmStatic
        fun empty(): IHostParameterContainer = EmptyHostParameterContainer

        /**
         * Returns a container with the given values of parameters with unqualified names.
         */
        @JvmStatic
        fun of(vararg values: Pair<String, Any?>): HostParameterContainer =
            HostParameterContainer().apply { values.forEach { (name, value) -> set(name, value) } }
    }
}
