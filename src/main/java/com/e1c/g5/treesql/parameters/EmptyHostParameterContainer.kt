/*
 * Has no names, so the inherited contains is false for every name and getValue throws
 * NoSuchElementException for every name.
 */
package com.e1c.g5.treesql.parameters

import com.e1c.g5.datalayer.misc.ShortName

/**
 * The container without parameter values.
 */
object EmptyHostParameterContainer : IHostParameterContainer {
    override val names: Set<ShortName>
        get() = emptySet()

    override fun getValue(name: ShortName): Any? =
        throw NoSuchElementException("No value of parameter $name")

    override fun toString(): String = "{}"
}
