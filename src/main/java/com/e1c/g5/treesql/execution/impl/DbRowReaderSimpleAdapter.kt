/*
 * Implements typed row getters by fetching one untyped cell through getCellValue and casting it to
 * the requested type, so a subclass only needs to supply cell lookup.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

internal abstract class DbRowReaderSimpleAdapter<TRow : Any> : IDbRowReader<TRow> {

    /**
     * Must return null or an instance of exactly the type the caller asks for; null passes through
     * any getter as null, while a different type makes the nullable cast throw ClassCastException,
     * e.g. an Integer cell read with getBigDecimal.
     */
    abstract fun getCellValue(row: TRow, column: DbColumn) : Any?

    override fun getString(row: TRow, column: DbColumn): String? = getCellValue(row, column) as String?
    override fun getBigDecimal(row: TRow, column: DbColumn): BigDecimal? = getCellValue(row, column) as BigDecimal?
    override fun getBoolean(row: TRow, column: DbColumn): Boolean? = getCellValue(row, column) as Boolean?
    override fun getByteString(row: TRow, column: DbColumn): ByteString? = getCellValue(row, column) as ByteString?
    override fun getLocalDateTime(row: TRow, column: DbColumn): LocalDateTime? = getCellValue(row, column) as LocalDateTime?
    override fun getInt(row: TRow, column: DbColumn): Int? = getCellValue(row, column) as Int?
    override fun getLocalDate(row: TRow, column: DbColumn): LocalDate? = getCellValue(row, column) as LocalDate?
    override fun getLocalTime(row: TRow, column: DbColumn): LocalTime? = getCellValue(row, column) as LocalTime?
}
