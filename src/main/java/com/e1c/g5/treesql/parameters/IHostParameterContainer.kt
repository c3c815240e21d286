package com.e1c.g5.treesql.parameters

import com.e1c.g5.datalayer.misc.ShortName

/**
 * The parameter values of a query, as the caller (host) gives them.
 */
interface IHostParameterContainer {
    /**
     * Names of the parameters that have a value, in the order they were given.
     */
    val names: Set<ShortName>

    /**
     * Returns whether parameter [name] has a value (which may be null).
     */
    fun contains(name: ShortName): Boolean = name in names

    /**
     * Returns the value of parameter [name]: null is NULL, a [Collection] is a list of values.
     *
     * @throws NoSuchElementException when the parameter has no value
     */
    fun getValue(name: ShortName): Any?
}

/**
 * Returns whether any parameter has a value.
 */
fun IHostParameterContainer.isNotEmpty(): Boolean = names.isNotEmpty()
