package com.e1c.g5.treesql.execution

import com.e1c.g5rt.bytes.ByteString

import java.math.BigDecimal
import java.util.UUID

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime

/**
 * Represents access to typed values in a data row by their names.
 *
 */
interface ITreeSqlRowStringAccess {
    /**
     * Returns a value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The value for the specified field.
     */
    operator fun get(name: String): Any

    /**
     * Returns a [String] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [String] value for the specified field.
     */
    fun getString(name: String): String

    /**
     * Returns a nullable [String] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [String] value for the specified field.
     */
    fun getStringOrNull(name: String): String?

    /**
     * Returns a [Boolean] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [Boolean] value for the specified field.
     */
    fun getBoolean(name: String): Boolean

    /**
     * Returns a nullable [Boolean] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [Boolean] value for the specified field.
     */
    fun getBooleanOrNull(name: String): Boolean?

    /**
     * Returns a [LocalDateTime] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [LocalDateTime] value for the specified field.
     */
    fun getLocalDateTime(name: String): LocalDateTime

    /**
     * Returns a nullable [LocalDateTime] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [LocalDateTime] value for the specified field.
     */
    fun getLocalDateTimeOrNull(name: String): LocalDateTime?

    /**
     * Returns a [Instant] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [Instant] value for the specified field.
     */
    fun getInstant(name: String): Instant

    /**
     * Returns a nullable [Instant] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [Instant] value for the specified field.
     */
    fun getInstantOrNull(name: String): Instant?

    /**
     * Returns a [BigDecimal] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [BigDecimal] value for the specified field.
     */
    fun getNumber(name: String): BigDecimal

    /**
     * Returns a nullable [BigDecimal] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [BigDecimal] value for the specified field.
     */
    fun getNumberOrNull(name: String): BigDecimal?

    /**
     * Returns a [ByteString] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [ByteString] value for the specified field.
     */
    fun getBytes(name: String): ByteString

    /**
     * Returns a nullable [ByteString] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [ByteString] value for the specified field.
     */
    fun getBytesOrNull(name: String): ByteString?

    /**
     * Returns a [UUID] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The [UUID] value for the specified field.
     */
    fun getUuid(name: String): UUID

    /**
     * Returns a nullable [UUID] value for a field with the specified [name].
     *
     * @param name The name of the field.
     * @return The nullable [UUID] value for the specified field.
     */
    fun getUuidOrNull(name: String): UUID?
}
