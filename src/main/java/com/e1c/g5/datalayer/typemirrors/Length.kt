package com.e1c.g5.datalayer.typemirrors

/**
 * Length of a string or a byte string type: a limit, or none.
 */
sealed class Length {
    /**
     * Whether every value of length [other] also fits this length.
     */
    abstract fun includes(other: Length): Boolean

    /**
     * At most [value] characters (or bytes).
     */
    data class Limited(val value: Int) : Length() {
        /**
         * Zero is allowed: a type whose values are all empty.
         */
        init {
            require(value >= 0)
        }

        /**
         * A limited length never includes Unlimited.
         */
        override fun includes(other: Length): Boolean = other is Limited && other.value <= value
    }

    /**
     * No limit.
     */
    object Unlimited : Length() {
        /**
         * Includes every length, Unlimited itself too.
         */
        override fun includes(other: Length): Boolean = true

        override fun toString(): String = "Unlimited"
    }
}
