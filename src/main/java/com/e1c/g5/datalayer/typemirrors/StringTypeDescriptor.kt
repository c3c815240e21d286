package com.e1c.g5.datalayer.typemirrors

/**
 * Qualifiers of a string type.
 *
 * @property length maximum length
 * @property caseSensitive whether values compare case-sensitively
 */
data class StringTypeDescriptor(val length: Length, val caseSensitive: Boolean) : TypeDescriptor() {
    /**
     * Case sensitivity must match exactly, so a case-sensitive and a case-insensitive descriptor
     * never include each other.
     */
    override fun includes(other: TypeDescriptor): Boolean =
        other is StringTypeDescriptor && caseSensitive == other.caseSensitive && length.includes(other.length)

    companion object {
        /**
         * Creates a string descriptor.
         */
        fun create(length: Length, caseSensitive: Boolean): StringTypeDescriptor =
            StringTypeDescriptor(length, caseSensitive)
    }
}
