package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.ShortName

/**
 * A parameter of a sliced statement: one DB-level part of a parameter of the domain statement.
 */
sealed class ParameterSlice

/**
 * A slice of the value of the domain parameter [domainName].
 */
data class ValueParameterSlice(
    /** The name of the parameter of the domain statement. */
    val domainName: ShortName,
    /** Whether [domainName] names a derivative parameter. */
    val derivative: Boolean,
    /** The DB column part of the value; `null` when the value has none (NULL). */
    val target: SlotEssence? = null
) : ParameterSlice()
