/*
 * Reads typed column values by index from a DMF source row, casting each raw object to the
 * requested type, and runs every read through tryGetValue so that source-layer exceptions surface
 * as TreeSQL execution exceptions. The object holds no state, so DmfSourceRowSetReader hands out
 * this one instance for every row.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.IRow
import com._1c.dmf.source.SourceException
import com._1c.dmf.source.SourceIdentifier
import com._1c.dmf.source.SourceInvalidTimeZoneException
import com._1c.dmf.sourceframework.SourceAssertionException
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.treesql.execution.impl.IDbRowReader
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5.treesql.lang.execution.AssertionHandler
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.BigDecimalUtil
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

internal object DmfSourceRowReader : IDbRowReader<IRow> {

    override fun getString(row: IRow, column: DbColumn): String? {
        // The safe cast returns null both for a null cell and for a value of another type, so a
        // type mismatch reads as a missing value.
        return tryGetValue { (row.getObject(column.index) as? String) }
    }

    override fun getBigDecimal(row: IRow, column: DbColumn): BigDecimal? {
        // Unlike the safe-cast getters, this uses a hard cast: a non-null value that is not a
        // BigDecimal throws ClassCastException, which tryGetValue does not translate. A null cell
        // skips normalization and returns null.
        return tryGetValue { row.getObject(column.index)?.let { BigDecimalUtil.normalize(it as BigDecimal) } }
    }

    override fun getBoolean(row: IRow, column: DbColumn): Boolean? {
        return tryGetValue { (row.getObject(column.index) as? Boolean) }
    }

    override fun getByteString(row: IRow, column: DbColumn): ByteString? {
        // The hard cast to ByteArray behaves the same way: null stays null, and any other
        // non-array value throws ClassCastException.
        return tryGetValue { row.getObject(column.index)?.let { ByteString.wrap(it as ByteArray) } }
    }

    override fun getLocalTime(row: IRow, column: DbColumn): LocalTime? {
        return tryGetValue { (row.getObject(column.index) as? LocalTime) }
    }

    override fun getLocalDate(row: IRow, column: DbColumn): LocalDate? {
        return tryGetValue { (row.getObject(column.index) as? LocalDate) }
    }

    override fun getLocalDateTime(row: IRow, column: DbColumn): LocalDateTime? {
        return tryGetValue { (row.getObject(column.index) as? LocalDateTime) }
    }

    override fun getInt(row: IRow, column: DbColumn): Int? {
        return tryGetValue { (row.getObject(column.index) as? Int) }
    }

    // Translates data source exceptions into TreeSQL execution exceptions.
    private inline fun <TReturn> tryGetValue(block: () -> TReturn): TReturn {
        // The narrower handlers are listed first, and an exception that matches several handlers
        // goes to the first one that matches.
        return try {
            block.invoke()
        } catch (e: SourceInvalidTimeZoneException) {
            throw TreeSqlInvalidTimeZoneException(cause = e)
        } catch (e: SourceAssertionException) {
            // The `!!` throws NullPointerException if the assertion exception carries no message.
            val exception = AssertionHandler.makeExecutionException(e.assertionMessage!!, e.isAssertMessageJson, e)
            exception.fillInStackTrace()
            throw exception
        } catch (e: SourceException) {
            throw TreeSqlExecutionException(false, IMessageList.messages.dbms_error(), e)
        }
    }
}

val SELECT_SOURCE_NAME = SourceIdentifier.sourceName("select_source")
