package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * Reads typed cell values from a DB row of kind [TRow]; every getter returns null for SQL NULL.
 */
interface IDbRowReader<TRow> {
    /**
     * The nullable results keep SQL NULL apart from zero, false or an empty string. The column is
     * the position in the SELECT list.
     */
    fun getString(row: TRow, column: DbColumn): String?
    fun getBigDecimal(row: TRow, column: DbColumn): BigDecimal?
    fun getBoolean(row: TRow, column: DbColumn): Boolean?
    fun getByteString(row: TRow, column: DbColumn): ByteString?
    fun getLocalDateTime(row: TRow, column: DbColumn): LocalDateTime?
    fun getInt(row: TRow, column: DbColumn): Int?
    fun getLocalDate(row: TRow, column: DbColumn): LocalDate?
    fun getLocalTime(row: TRow, column: DbColumn): LocalTime?
}
