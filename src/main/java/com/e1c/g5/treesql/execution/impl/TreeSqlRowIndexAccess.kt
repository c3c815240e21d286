/*
 * Reads typed values out of a fixed array of row values by column position. Non-null getters cast
 * the stored value directly. The OrNull getters first map the NullG5Type sentinel to Kotlin null
 * through getNullable and then apply a safe cast.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.execution.ITreeSqlRowIndexAccess
import com.e1c.g5.treesql.execution.ITreeSqlRowUnsafe
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.base.NullG5Type
import java.math.BigDecimal
import java.util.UUID
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime

internal class TreeSqlRowIndexAccess(private val values: Array<Any>) : ITreeSqlRowIndexAccess, ITreeSqlRowUnsafe {

    override fun get(index: Int): Any {
        return values[index]
    }

    /**
     * A hard cast: an out-of-range index throws, and a value of another type, the null sentinel
     * included, raises ClassCastException.
     */
    override fun getBoolean(index: Int): Boolean {
        return values[index] as Boolean
    }

    override fun getBooleanOrNull(index: Int): Boolean? {
        // The safe cast also yields null for a present value of another type; for example, a
        // String stored at this index returns null instead of failing.
        return getNullable(index).let { it as? Boolean }
    }

    override fun getInstant(index: Int): Instant {
        return values[index] as Instant
    }

    override fun getInstantOrNull(index: Int): Instant? {
        return getNullable(index).let { it as? Instant }
    }

    override fun getLocalDateTime(index: Int): LocalDateTime {
        return values[index] as LocalDateTime
    }

    override fun getLocalDateTimeOrNull(index: Int): LocalDateTime? {
        return getNullable(index).let { it as? LocalDateTime }
    }

    override fun getNumber(index: Int): BigDecimal {
        return values[index] as BigDecimal
    }

    override fun getNumberOrNull(index: Int): BigDecimal? {
        return getNullable(index).let { it as? BigDecimal }
    }

    override fun getString(index: Int): String {
        return values[index] as String
    }

    override fun getStringOrNull(index: Int): String? {
        return getNullable(index).let { it as? String }
    }

    override fun getUuid(index: Int): UUID {
        return values[index] as UUID
    }

    override fun getUuidOrNull(index: Int): UUID? {
        return getNullable(index).let { it as? UUID }
    }

    override fun getBytes(index: Int): ByteString {
        return values[index] as ByteString
    }

    override fun getBytesOrNull(index: Int): ByteString? {
        return getNullable(index).let { it as? ByteString }
    }

    private fun getNullable(index: Int): Any? {
        val value = values[index]
        // Identity check against the single sentinel instance.
        return if (value !== NullG5Type.VALUE_INSTANCE) {
            value
        } else null
    }

    /**
     * Returns the backing array itself, so writes to it change what every getter reads.
     */
    override fun getValues(): Array<Any> {
        return values
    }
}
