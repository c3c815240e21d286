/*
 * Represents one query result row whose values sit in an array owned by a TreeSqlRowIndexAccess.
 * Index-based and unsafe access are forwarded to that object through Kotlin interface delegation.
 * Name-based reads go through two helper accessors built over the same index access: one resolves
 * ShortName keys and the other String keys, each through its own alias map from name to column
 * index. Every named getter here is a one-line forward to the matching helper.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.execution.ITreeSqlRow
import com.e1c.g5.treesql.execution.ITreeSqlRowIndexAccess
import com.e1c.g5.treesql.execution.ITreeSqlRowShortNameAccess
import com.e1c.g5.treesql.execution.ITreeSqlRowStringAccess
import com.e1c.g5.treesql.execution.ITreeSqlRowUnsafe
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal
import java.util.UUID
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime

/**
 * Query result row.
 *
 * @param indexAccess row values provider with index access
 */
internal class TreeSqlRow private constructor(
    indexAccess: TreeSqlRowIndexAccess,
    shortNameAliases: Map<ShortName, Int>,
    stringAliases: Map<String, Int>
) : ITreeSqlRow, ITreeSqlRowIndexAccess by indexAccess, ITreeSqlRowUnsafe by indexAccess,
    ITreeSqlRowShortNameAccess, ITreeSqlRowStringAccess {

    /**
     * The usual way to build a row: wraps the value array in a TreeSqlRowIndexAccess, which keeps
     * the array reference rather than a copy, so getValues later returns this same array.
     */
    constructor(
        values: Array<Any>,
        shortNameAliases: Map<ShortName, Int>,
        stringAliases: Map<String, Int>
    ) : this(
        TreeSqlRowIndexAccess(values), shortNameAliases, stringAliases)

    /**
     * Short names access.
     */
    private val shortNameAccess = TreeSqlRowShortNameAccess(indexAccess, shortNameAliases)

    /**
     * String access.
     */
    private val stringAccess = TreeSqlRowStringAccess(indexAccess, stringAliases)

    /**
     * ShortName reads all go to shortNameAccess, which shares indexAccess with the delegated index
     * methods, so a name and the index its alias map gives read the same array slot.
     */
    override fun get(name: ShortName): Any {
        return shortNameAccess.get(name)
    }

    override fun getBoolean(name: ShortName): Boolean {
        return shortNameAccess.getBoolean(name)
    }

    /**
     * OrNull variants forward unchanged; how the null sentinel and type mismatches are handled is
     * decided by the helper built over the index access.
     */
    override fun getBooleanOrNull(name: ShortName): Boolean? {
        return shortNameAccess.getBooleanOrNull(name)
    }

    override fun getBytes(name: ShortName): ByteString {
        return shortNameAccess.getBytes(name)
    }

    override fun getBytesOrNull(name: ShortName): ByteString? {
        return shortNameAccess.getBytesOrNull(name)
    }

    override fun getInstant(name: ShortName): Instant {
        return shortNameAccess.getInstant(name)
    }

    override fun getInstantOrNull(name: ShortName): Instant? {
        return shortNameAccess.getInstantOrNull(name)
    }

    override fun getLocalDateTime(name: ShortName): LocalDateTime {
        return shortNameAccess.getLocalDateTime(name)
    }

    override fun getLocalDateTimeOrNull(name: ShortName): LocalDateTime? {
        return shortNameAccess.getLocalDateTimeOrNull(name)
    }

    override fun getNumber(name: ShortName): BigDecimal {
        return shortNameAccess.getNumber(name)
    }

    override fun getNumberOrNull(name: ShortName): BigDecimal? {
        return shortNameAccess.getNumberOrNull(name)
    }

    override fun getString(name: ShortName): String {
        return shortNameAccess.getString(name)
    }

    override fun getStringOrNull(name: ShortName): String? {
        return shortNameAccess.getStringOrNull(name)
    }

    override fun getUuid(name: ShortName): UUID {
        return shortNameAccess.getUuid(name)
    }

    override fun getUuidOrNull(name: ShortName): UUID? {
        return shortNameAccess.getUuidOrNull(name)
    }

    /**
     * String-name reads mirror the ShortName set one for one but resolve through stringAliases, so
     * the two maps may carry different names for the same column index.
     */
    override fun get(name: String): Any {
        return stringAccess.get(name)
    }

    override fun getBoolean(name: String): Boolean {
        return stringAccess.getBoolean(name)
    }

    override fun getBooleanOrNull(name: String): Boolean? {
        return stringAccess.getBooleanOrNull(name)
    }

    override fun getBytes(name: String): ByteString {
        return stringAccess.getBytes(name)
    }

    override fun getBytesOrNull(name: String): ByteString? {
        return stringAccess.getBytesOrNull(name)
    }

    override fun getInstant(name: String): Instant {
        return stringAccess.getInstant(name)
    }

    override fun getInstantOrNull(name: String): Instant? {
        return stringAccess.getInstantOrNull(name)
    }

    override fun getLocalDateTime(name: String): LocalDateTime {
        return stringAccess.getLocalDateTime(name)
    }

    override fun getLocalDateTimeOrNull(name: String): LocalDateTime? {
        return stringAccess.getLocalDateTimeOrNull(name)
    }

    override fun getNumber(name: String): BigDecimal {
        return stringAccess.getNumber(name)
    }

    override fun getNumberOrNull(name: String): BigDecimal? {
        return stringAccess.getNumberOrNull(name)
    }

    override fun getString(name: String): String {
        return stringAccess.getString(name)
    }

    override fun getStringOrNull(name: String): String? {
        return stringAccess.getStringOrNull(name)
    }

    override fun getUuid(name: String): UUID {
        return stringAccess.getUuid(name)
    }

    /**
     * Like every getter in this class, adds no checks beyond those made by stringAccess.
     */
    override fun getUuidOrNull(name: String): UUID? {
        return stringAccess.getUuidOrNull(name)
    }
}
