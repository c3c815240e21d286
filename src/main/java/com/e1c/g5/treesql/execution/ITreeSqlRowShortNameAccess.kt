package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.bytes.ByteString

import java.math.BigDecimal
import java.util.UUID

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime

/**
 * TreeSQL Result row short name access presentation.
 */
interface ITreeSqlRowShortNameAccess {
    /**
     * Returns the column value.
     *
     * @param name column name.
     * @return Object
     */
    operator fun get(name: ShortName): Any
    /**
     * Returns boolean value.
     *
     * @param name column name.
     * @return boolean value.
     */
    fun getBoolean(name: ShortName): Boolean
    /**
     * Returns boolean or null value.
     *
     * @param name column name.
     * @return boolean value or null value.
     */
    fun getBooleanOrNull(name: ShortName): Boolean?
    /**
     * Returns [Instant] value.
     *
     * @param name column name.
     * @return [Instant] value.
     */
    fun getInstant(name: ShortName): Instant
    /**
     * Returns [Instant] or null value.
     *
     * @param name column name.
     * @return [Instant] value or null value.
     */
    fun getInstantOrNull(name: ShortName): Instant?
    /**
     * Returns [LocalDateTime] value.
     *
     * @param name column name.
     * @return [LocalDateTime] value.
     */
    fun getLocalDateTime(name: ShortName): LocalDateTime
    /**
     * Returns [LocalDateTime] or null value.
     *
     * @param name column name.
     * @return [LocalDateTime] value or null value.
     */
    fun getLocalDateTimeOrNull(name: ShortName): LocalDateTime?
    /**
     * Returns [BigDecimal] value.
     *
     * @param name column name.
     * @return [BigDecimal] value.
     */
    fun getNumber(name: ShortName): BigDecimal
    /**
     * Returns [BigDecimal] or null value.
     *
     * @param name column name.
     * @return [BigDecimal] value or null value.
     */
    fun getNumberOrNull(name: ShortName): BigDecimal?
    /**
     * Returns the string value.
     *
     * @param name column name.
     * @return string value.
     */
    fun getString(name: ShortName): String
    /**
     * Returns string or null value.
     *
     * @param name column name.
     * @return string value or null value.
     */
    fun getStringOrNull(name: ShortName): String?
    /**
     * Returns [UUID] value.
     *
     * @param name column name.
     * @return [UUID] value.
     */
    fun getUuid(name: ShortName): UUID
    /**
     * Returns [UUID] or null value.
     *
     * @param name column name.
     * @return [UUID] value or null value.
     */
    fun getUuidOrNull(name: ShortName): UUID?
    /**
     * Returns the [ByteString] value.
     *
     * @param name column name.
     * @return [ByteString] value.
     */
    fun getBytes(name: ShortName): ByteString
    /**
     * Returns [ByteString] or null value.
     *
     * @param name column name.
     * @return [ByteString] value or null value.
     */
    fun getBytesOrNull(name: ShortName): ByteString?
}
