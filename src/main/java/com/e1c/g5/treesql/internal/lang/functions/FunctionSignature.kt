package com.e1c.g5.treesql.internal.lang.functions

/**
 * The parameters a TreeSQL function takes.
 */
data class FunctionSignature(
    /** The names of the parameters, in order. */
    val parameters: List<String>
)
