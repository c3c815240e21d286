// Stand-in for the outside DMF framework's SQL row (can't be had here): typed access to the current row's columns.
package com._1c.dmf.sql;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

import java.math.BigDecimal;

/**
 * A row of a query result; columns are numbered from 1 and a SQL NULL reads as {@code null}.
 */
public interface ISqlRow {
    /** The column's value as a string. */
    String getString(int columnIndex);

    /** The column's value as a decimal. */
    BigDecimal getBigDecimal(int columnIndex);

    /** The column's value as a boolean. */
    Boolean getBoolean(int columnIndex);

    /** The column's value as bytes. */
    byte[] getBytes(int columnIndex);

    /** The column's value as a date. */
    LocalDate getLocalDate(int columnIndex);

    /** The column's value as a time of day. */
    LocalTime getLocalTime(int columnIndex);

    /** The column's value as a date and time. */
    LocalDateTime getLocalDateTime(int columnIndex);

    /** The column's value as an integer. */
    Integer getInteger(int columnIndex);
}
