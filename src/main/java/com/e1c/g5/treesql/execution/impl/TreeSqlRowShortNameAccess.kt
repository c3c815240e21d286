/*
 * Lets callers read a row's columns by ShortName rather than by position. Each getter resolves the
 * name to an index through the supplied map and calls the getter of the same name on the
 * index-based access. Type checks, conversion and null handling are left to the index-based
 * access, and only unknown names are handled here.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.execution.ITreeSqlRowIndexAccess
import com.e1c.g5.treesql.execution.ITreeSqlRowShortNameAccess
import com.e1c.g5rt.bytes.ByteString
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import java.math.BigDecimal
import java.util.UUID

class TreeSqlRowShortNameAccess(
	private val indexAccess: ITreeSqlRowIndexAccess,
	private val columns: Map<ShortName, Int>
) : ITreeSqlRowShortNameAccess {

	/**
	 * An unknown name throws before the index access is reached; for example, with the map {a→0,
	 * b→1}, getString(c) fails with "Column c not found".
	 */
	private fun getIndex(name: ShortName): Int {
		return columns[name] ?: throw IllegalArgumentException("Column $name not found")
	}

	/**
	 * Returns whatever the index access gives for the resolved position, with no conversion here.
	 */
	override fun get(name: ShortName): Any {
		return indexAccess[getIndex(name)]
	}

	override fun getBoolean(name: ShortName): Boolean {
		return indexAccess.getBoolean(getIndex(name))
	}

	/**
	 * In the OrNull variants a null can only come from the index access; a missing name still
	 * throws.
	 */
	override fun getBooleanOrNull(name: ShortName): Boolean? {
		return indexAccess.getBooleanOrNull(getIndex(name))
	}

	override fun getInstant(name: ShortName): Instant {
		return indexAccess.getInstant(getIndex(name))
	}

	override fun getInstantOrNull(name: ShortName): Instant? {
		return indexAccess.getInstantOrNull(getIndex(name))
	}

	override fun getLocalDateTime(name: ShortName): LocalDateTime {
		return indexAccess.getLocalDateTime(getIndex(name))
	}

	override fun getLocalDateTimeOrNull(name: ShortName): LocalDateTime? {
		return indexAccess.getLocalDateTimeOrNull(getIndex(name))
	}

	override fun getNumber(name: ShortName): BigDecimal {
		return indexAccess.getNumber(getIndex(name))
	}

	override fun getNumberOrNull(name: ShortName): BigDecimal? {
		return indexAccess.getNumberOrNull(getIndex(name))
	}

	override fun getString(name: ShortName): String {
		return indexAccess.getString(getIndex(name))
	}

	override fun getStringOrNull(name: ShortName): String? {
		return indexAccess.getStringOrNull(getIndex(name))
	}

	override fun getUuid(name: ShortName): UUID {
		return indexAccess.getUuid(getIndex(name))
	}

	override fun getUuidOrNull(name: ShortName): UUID? {
		return indexAccess.getUuidOrNull(getIndex(name))
	}

	override fun getBytes(name: ShortName): ByteString {
		return indexAccess.getBytes(getIndex(name))
	}

	/**
	 * Follows the same pattern as every getter: one map lookup, then delegation by index.
	 */
	override fun getBytesOrNull(name: ShortName): ByteString? {
		return indexAccess.getBytesOrNull(getIndex(name))
	}
}
