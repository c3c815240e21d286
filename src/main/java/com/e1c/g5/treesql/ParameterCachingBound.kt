package com.e1c.g5.treesql

/**
 * How much of a parameter's value a cached processed statement depends on.
 */
enum class ParameterCachingBound {
    /** The statement does not depend on the value beyond its type set. */
    NONE,

    /** The statement depends on the type description (length, precision) of the value. */
    TYPE_DESCRIPTION
}
