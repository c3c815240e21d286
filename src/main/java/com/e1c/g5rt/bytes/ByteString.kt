package com.e1c.g5rt.bytes

/**
 * Immutable sequence of bytes, the runtime's value for binary data.
 *
 * Equality and hash code compare the bytes themselves.
 */
class ByteString private constructor(private val bytes: ByteArray) {

    /**
     * Returns the number of bytes.
     */
    fun size(): Int = bytes.size

    /**
     * Returns the bytes from [beginIndex] (inclusive) to [endIndex] (exclusive) as a new byte string.
     */
    fun substring(beginIndex: Int, endIndex: Int): ByteString {
        // The whole range returns this instance instead of a copy; the bytes are never changed
        // through this class, so sharing them is enough.
        if (beginIndex == 0 && endIndex == bytes.size) return this
        // copyOfRange throws IndexOutOfBoundsException for indices outside the array, and
        // IllegalArgumentException when beginIndex is greater than endIndex.
        return ByteString(bytes.copyOfRange(beginIndex, endIndex))
    }

    /**
     * Returns the backing array itself, without a copy: the caller must not modify it.
     */
    fun asUnsafeByteArray(): ByteArray = bytes

    /**
     * Returns a copy of the bytes.
     */
    fun toByteArray(): ByteArray = bytes.copyOf()

    /**
     * Equality compares the byte content, not array identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ByteString) return false
        return bytes.contentEquals(other.bytes)
    }

    /**
     * Uses the content hash, so equal byte strings hash alike and can serve as map keys.
     */
    override fun hashCode(): Int = bytes.contentHashCode()

    /**
     * Hex digits of the bytes, for logs and messages.
     */
    override fun toString(): String = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Wraps [bytes] without a copy: the caller must not modify the array afterwards.
         */
        @JvmStatic
        fun wrap(bytes: ByteArray): ByteString = ByteString(bytes)
    }
}
