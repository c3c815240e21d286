package com.e1c.g5rt.types.utils

/**
 * Qualified name of an owner (e.g. a project element), as its dotted parts.
 */
data class QNames(val parts: List<String>) {
    /**
     * The parts ["a.b"] and ["a", "b"] print alike, and an empty list prints as an empty string.
     */
    override fun toString(): String = parts.joinToString(".")
}
