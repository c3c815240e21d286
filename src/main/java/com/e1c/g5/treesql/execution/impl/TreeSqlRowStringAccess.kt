/*
 * Reads a row's columns by name by turning each name into a position and handing the read to a
 * positional row accessor. The name-to-position map is given once at construction and is only read
 * here. Each getter does one map lookup and then calls the matching method on the index accessor.
 * The nullable variants differ from the plain ones only in which accessor method they call.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.execution.ITreeSqlRowIndexAccess
import com.e1c.g5.treesql.execution.ITreeSqlRowStringAccess
import com.e1c.g5rt.bytes.ByteString
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import java.math.BigDecimal
import java.util.UUID

internal class TreeSqlRowStringAccess(
    private val indexAccess: ITreeSqlRowIndexAccess,
    private val columns: Map<String, Int>
) : ITreeSqlRowStringAccess {

    /**
     * An unknown name throws IllegalArgumentException before the positional accessor is called, so
     * a misspelled column never reads another column's value.
     */
    private fun getIndex(name: String): Int = columns.getOrElse(name) { throw IllegalArgumentException("Column $name not found") }

    /**
     * Returns whatever the positional accessor gives for the resolved index, with no conversion at
     * this layer.
     */
    override fun get(name: String): Any {
        return indexAccess[getIndex(name)]
    }

    override fun getBoolean(name: String): Boolean {
        return indexAccess.getBoolean(getIndex(name))
    }

    /**
     * Null handling and type checks belong entirely to the index accessor; this layer adds only
     * the name check.
     */
    override fun getBooleanOrNull(name: String): Boolean? {
        return indexAccess.getBooleanOrNull(getIndex(name))
    }

    override fun getInstant(name: String): Instant {
        return indexAccess.getInstant(getIndex(name))
    }

    override fun getInstantOrNull(name: String): Instant? {
        return indexAccess.getInstantOrNull(getIndex(name))
    }

    override fun getLocalDateTime(name: String): LocalDateTime {
        return indexAccess.getLocalDateTime(getIndex(name))
    }

    override fun getLocalDateTimeOrNull(name: String): LocalDateTime? {
        return indexAccess.getLocalDateTimeOrNull(getIndex(name))
    }

    override fun getNumber(name: String): BigDecimal {
        return indexAccess.getNumber(getIndex(name))
    }

    override fun getNumberOrNull(name: String): BigDecimal? {
        return indexAccess.getNumberOrNull(getIndex(name))
    }

    override fun getString(name: String): String {
        return indexAccess.getString(getIndex(name))
    }

    override fun getStringOrNull(name: String): String? {
        return indexAccess.getStringOrNull(getIndex(name))
    }

    override fun getUuid(name: String): UUID {
        return indexAccess.getUuid(getIndex(name))
    }

    override fun getUuidOrNull(name: String): UUID? {
        return indexAccess.getUuidOrNull(getIndex(name))
    }

    override fun getBytes(name: String): ByteString {
        return indexAccess.getBytes(getIndex(name))
    }

    override fun getBytesOrNull(name: String): ByteString? {
        return indexAccess.getBytesOrNull(getIndex(name))
    }
}
