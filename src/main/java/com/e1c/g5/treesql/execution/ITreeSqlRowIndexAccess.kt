package com.e1c.g5.treesql.execution

import com.e1c.g5rt.bytes.ByteString

import java.math.BigDecimal
import java.util.UUID

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime

/**
 * TreeSQL Result row index access representation.
 */
interface ITreeSqlRowIndexAccess {
    /**
     * Returns the column value.
     *
     * @param index column index. Column index starts from 0.
     * @return Object
     */
    operator fun get(index: Int): Any
    /**
     * Returns boolean value.
     *
     * @param index column index. Column index starts from 0.
     * @return boolean value.
     */
    fun getBoolean(index: Int): Boolean
    /**
     * Returns boolean or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return boolean value or null value.
     */
    fun getBooleanOrNull(index: Int): Boolean?
    /**
     * Returns [Instant] value.
     *
     * @param index column index. Column index starts from 0.
     * @return [Instant] value.
     */
    fun getInstant(index: Int): Instant
    /**
     * Returns [Instant] or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return [Instant] value or null value.
     */
    fun getInstantOrNull(index: Int): Instant?
    /**
     * Returns [LocalDateTime] value.
     *
     * @param index column index. Column index starts from 0.
     * @return [LocalDateTime] value.
     */
    fun getLocalDateTime(index: Int): LocalDateTime
    /**
     * Returns [LocalDateTime] or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return [LocalDateTime] value or null value.
     */
    fun getLocalDateTimeOrNull(index: Int): LocalDateTime?
    /**
     * Returns [BigDecimal] value.
     *
     * @param index column index. Column index starts from 0.
     * @return [BigDecimal] value.
     */
    fun getNumber(index: Int): BigDecimal
    /**
     * Returns [BigDecimal] or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return [BigDecimal] value or null value.
     */
    fun getNumberOrNull(index: Int): BigDecimal?
    /**
     * Returns the string value.
     *
     * @param index column index. Column index starts from 0.
     * @return string value.
     */
    fun getString(index: Int): String
    /**
     * Returns string or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return string value or null value.
     */
    fun getStringOrNull(index: Int): String?
    /**
     * Returns [UUID] value.
     *
     * @param index column index. Column index starts from 0.
     * @return [UUID] value.
     */
    fun getUuid(index: Int): UUID
    /**
     * Returns [UUID] or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return [UUID] value or null value.
     */
    fun getUuidOrNull(index: Int): UUID?
    /**
     * Returns the [ByteString] value.
     *
     * @param index column index. Column index starts from 0.
     * @return [ByteString] value.
     */
    fun getBytes(index: Int): ByteString
    /**
     * Returns [ByteString] or null value.
     *
     * @param index column index. Column index starts from 0.
     * @return [ByteString] value or null value.
     */
    fun getBytesOrNull(index: Int): ByteString?
}
