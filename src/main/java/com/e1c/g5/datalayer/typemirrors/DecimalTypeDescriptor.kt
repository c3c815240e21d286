package com.e1c.g5.datalayer.typemirrors

/**
 * Qualifiers of a decimal type: digits before and after the point.
 *
 * @property integerPartLength digit count of the integer part
 * @property fractionalPartLength digit count of the fractional part
 */
data class DecimalTypeDescriptor(val integerPartLength: Int, val fractionalPartLength: Int) : TypeDescriptor() {
    /**
     * Zero is allowed for either part. (0, 2) holds only fractions.
     */
    init {
        require(integerPartLength >= 0 && fractionalPartLength >= 0)
    }

    /**
     * Total digit count (the precision).
     */
    val length: Int
        get() = integerPartLength + fractionalPartLength

    /**
     * Each part is compared on its own. (5, 2) includes (3, 2) but not (4, 3), though both total 7
     * digits.
     */
    override fun includes(other: TypeDescriptor): Boolean =
        other is DecimalTypeDescriptor &&
            integerPartLength >= other.integerPartLength &&
            fractionalPartLength >= other.fractionalPartLength

    /**
     * The largest 32-bit integer, 2147483647, has 10 digits.
     */
    companion object {
        /**
         * A descriptor whose values hold any 32-bit integer: 10 integer digits, no fraction.
         */
        @JvmField
        val INT_LIKE = DecimalTypeDescriptor(10, 0)

        /**
         * Creates a decimal descriptor.
         */
        fun create(integerPartLength: Int, fractionalPartLength: Int): DecimalTypeDescriptor =
            DecimalTypeDescriptor(integerPartLength, fractionalPartLength)
    }
}
