package com.e1c.g5.treesql

import com.e1c.g5rt.types.IG5Type

/**
 * The deduced type of a query parameter: the runtime types its value may have.
 */
sealed class ParameterType {
    /** The runtime types the value may have. */
    abstract val types: Set<IG5Type>
}

/**
 * The parameter takes one value of one of [types].
 */
data class SingleValueParameterType(override val types: Set<IG5Type>) : ParameterType()

/**
 * The parameter takes a list of values (as in `IN (&p)`), each of one of [types].
 */
data class ValueListParameterType(override val types: Set<IG5Type>) : ParameterType()
