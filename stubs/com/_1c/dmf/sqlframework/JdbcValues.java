// Stand-in part of the outside DMF framework's SQL executor (can't be had here): converts values to and from JDBC.
package com._1c.dmf.sqlframework;

import com._1c.dmf.common.DatabaseType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.UUID;

/**
 * Binds values as JDBC parameters (threetenbp dates as java.time ones; on SQLite, which has no date types, as ISO
 * text) and converts java.time values read back to threetenbp.
 */
final class JdbcValues {
    private static final DateTimeFormatter SQLITE_TIME = new DateTimeFormatterBuilder()
        .appendPattern("HH:mm:ss")
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
        .toFormatter();

    private static final DateTimeFormatter SQLITE_DATE_TIME = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .appendLiteral(' ')
        .append(SQLITE_TIME)
        .toFormatter();

    private JdbcValues() {
    }

    static void bind(PreparedStatement statement, int index, Object value, int nullJdbcType, DatabaseType databaseType)
        throws SQLException {
        if (value == null) {
            statement.setNull(index, nullJdbcType);
        } else {
            statement.setObject(index, toJdbc(value, databaseType));
        }
    }

    static int nullType(com._1c.dmf.sql.SqlType type) {
        return type == null ? Types.NULL : type.getJdbcType();
    }

    private static Object toJdbc(Object value, DatabaseType databaseType) {
        boolean sqlite = databaseType == DatabaseType.SQLITE;
        if (value instanceof org.threeten.bp.LocalDate) {
            org.threeten.bp.LocalDate d = (org.threeten.bp.LocalDate) value;
            java.time.LocalDate result = java.time.LocalDate.of(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
            return sqlite ? result.toString() : result;
        }
        if (value instanceof org.threeten.bp.LocalTime) {
            java.time.LocalTime result = toJavaTime((org.threeten.bp.LocalTime) value);
            return sqlite ? SQLITE_TIME.format(result) : result;
        }
        if (value instanceof org.threeten.bp.LocalDateTime) {
            org.threeten.bp.LocalDateTime dt = (org.threeten.bp.LocalDateTime) value;
            java.time.LocalDateTime result = java.time.LocalDateTime.of(
                java.time.LocalDate.of(dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth()),
                toJavaTime(dt.toLocalTime()));
            return sqlite ? SQLITE_DATE_TIME.format(result) : result;
        }
        if (value instanceof org.threeten.bp.Instant) {
            org.threeten.bp.Instant instant = (org.threeten.bp.Instant) value;
            java.time.OffsetDateTime result = java.time.Instant.ofEpochSecond(instant.getEpochSecond(), instant.getNano())
                .atOffset(ZoneOffset.UTC);
            return sqlite ? SQLITE_DATE_TIME.format(result.toLocalDateTime()) : result;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (sqlite && value instanceof java.math.BigDecimal) { // bound as text by the driver, which compares unequal to numbers
            java.math.BigDecimal d = ((java.math.BigDecimal) value).stripTrailingZeros();
            return d.scale() <= 0 && d.precision() - d.scale() < 19 ? (Object) d.longValue() : (Object) d.doubleValue();
        }
        if (sqlite && value instanceof UUID) {
            return value.toString();
        }
        return value;
    }

    private static java.time.LocalTime toJavaTime(org.threeten.bp.LocalTime t) {
        return java.time.LocalTime.of(t.getHour(), t.getMinute(), t.getSecond(), t.getNano());
    }

    static org.threeten.bp.LocalDate toThreeTen(java.time.LocalDate d) {
        return d == null ? null : org.threeten.bp.LocalDate.of(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    static org.threeten.bp.LocalTime toThreeTen(java.time.LocalTime t) {
        return t == null ? null : org.threeten.bp.LocalTime.of(t.getHour(), t.getMinute(), t.getSecond(), t.getNano());
    }

    static org.threeten.bp.LocalDateTime toThreeTen(java.time.LocalDateTime dt) {
        return dt == null ? null : org.threeten.bp.LocalDateTime.of(toThreeTen(dt.toLocalDate()), toThreeTen(dt.toLocalTime()));
    }

    /** Parses SQLite's ISO text of a date and time ('T' or ' ' between); a date alone is its midnight. */
    static java.time.LocalDateTime parseSqliteDateTime(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.length() <= 10) return java.time.LocalDate.parse(s).atStartOfDay();
        return java.time.LocalDateTime.parse(s.replace(' ', 'T'));
    }

    /** Parses SQLite's ISO text of a time of day, or the time of a date and time. */
    static java.time.LocalTime parseSqliteTime(String text) {
        if (text == null) return null;
        String s = text.trim();
        return s.length() > 10 && s.charAt(10) == ' ' || s.indexOf('T') > 0
            ? parseSqliteDateTime(s).toLocalTime()
            : java.time.LocalTime.parse(s);
    }
}
