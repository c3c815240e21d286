package com.e1c.g5.datalayer.typemirrors

/**
 * Qualifiers of a primitive type (length, precision) that narrow its set of values.
 */
sealed class TypeDescriptor {
    /**
     * Whether every value allowed by [other] is also allowed by this descriptor; descriptors of
     * different kinds never include each other.
     */
    abstract fun includes(other: TypeDescriptor): Boolean
}
