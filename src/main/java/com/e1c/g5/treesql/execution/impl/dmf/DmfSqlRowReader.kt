/*
 * Reads typed column values from a DMF SQL row for the row-reader interface. DbColumn.index counts
 * from zero while the row is read by one-based position, so each getter adds one: column index 0
 * reads position 1. Null values pass through as null, decimals are normalized through
 * BigDecimalUtil, and byte arrays are wrapped in a ByteString. Being an object, it holds no state
 * and is returned by every DmfSqlRowSetReader.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.sql.ISqlRow
import com.e1c.g5.treesql.execution.impl.IDbRowReader
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.BigDecimalUtil
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

object DmfSqlRowReader : IDbRowReader<ISqlRow> {
    override fun getString(row: ISqlRow, column: DbColumn): String? {
        return row.getString(column.index + 1)
    }

    override fun getBigDecimal(row: ISqlRow, column: DbColumn): BigDecimal? {
        return row.getBigDecimal(column.index + 1)?.let { BigDecimalUtil.normalize(it) }
    }

    override fun getBoolean(row: ISqlRow, column: DbColumn): Boolean? {
        return row.getBoolean(column.index + 1)
    }

    override fun getByteString(row: ISqlRow, column: DbColumn): ByteString? {
        return row.getBytes(column.index + 1)?.let { ByteString.wrap(it) }
    }

    override fun getLocalDate(row: ISqlRow, column: DbColumn): LocalDate? {
        return row.getLocalDate(column.index + 1)
    }

    override fun getLocalTime(row: ISqlRow, column: DbColumn): LocalTime? {
        return row.getLocalTime(column.index + 1)
    }

    override fun getLocalDateTime(row: ISqlRow, column: DbColumn): LocalDateTime? {
        return row.getLocalDateTime(column.index + 1)
    }

    override fun getInt(row: ISqlRow, column: DbColumn): Int? {
        return row.getInteger(column.index + 1)
    }
}
