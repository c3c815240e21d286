package com.e1c.g5.datalayer.typemirrors

/**
 * Qualifiers of a byte string type.
 *
 * @property length maximum length in bytes
 * @property fixed whether every value has exactly [length] bytes
 */
data class BinaryTypeDescriptor(val length: Length, val fixed: Boolean) : TypeDescriptor() {
    /**
     * A fixed length needs a byte count, so a fixed descriptor cannot be Unlimited.
     */
    init {
        require(!fixed || length is Length.Limited)
    }

    /**
     * Only lengths are compared, so (Limited(10), true) includes (Limited(8), false).
     */
    override fun includes(other: TypeDescriptor): Boolean =
        other is BinaryTypeDescriptor && length.includes(other.length)

    companion object {
        /**
         * Creates a descriptor of byte strings of variable length.
         */
        fun create(length: Length): BinaryTypeDescriptor = BinaryTypeDescriptor(length, false)
    }
}
