// Stand-in part of the outside DMF framework's SQL executor (can't be had here): maps SQLStates to the Sql*Exceptions.
package com._1c.dmf.sqlframework;

import com._1c.dmf.common.DatabaseType;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Maps a driver's {@link SQLException} to the matching {@link SqlExecutionException}, by SQLState first and by the
 * DBMS's error code where the SQLState says too little (SQLite, MS SQL Server).
 */
final class SqlExceptionTranslator {
    private SqlExceptionTranslator() {
    }

    static SqlExecutionException translate(SQLException e, DatabaseType databaseType, boolean cancelled) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        int code = e.getErrorCode();
        String message = e.getMessage() == null ? state : e.getMessage();
        String lower = message.toLowerCase(Locale.ROOT);

        String assertion = assertionMessage(message);
        if (assertion != null) {
            return new SqlAssertionException(assertion, assertion.trim().startsWith("{"), e);
        }
        if (cancelled || state.equals("57014") || state.equals("HY008")
            || databaseType == DatabaseType.SQLITE && code == 9) {
            return new SqlQueryCancelledException(message, e);
        }
        if (state.startsWith("08")) {
            return new SqlConnectionException(message, e);
        }
        if (state.equals("23505")
            || databaseType == DatabaseType.MS_SQL_SERVER && (code == 2601 || code == 2627)
            || databaseType == DatabaseType.SQLITE && code == 19
                && (lower.contains("unique constraint") || lower.contains("primary key"))) {
            return new SqlDuplicateKeyValueException(message, e);
        }
        if (state.equals("40001") || state.equals("40P01") || state.equals("55P03") || state.equals("HYT00")
            || databaseType == DatabaseType.MS_SQL_SERVER && (code == 1205 || code == 1222)
            || databaseType == DatabaseType.SQLITE && (code == 5 || code == 6)) {
            return new SqlLockingException(message, e);
        }
        if ((lower.contains("time zone") || lower.contains("timezone"))
            && (lower.contains("not recognized") || lower.contains("invalid value") || lower.contains("unknown"))) {
            return new SqlInvalidTimeZoneException(message, e);
        }
        if (state.startsWith("22") || databaseType == DatabaseType.SQLITE && lower.contains("integer overflow")) {
            return new SqlComputingException(message, e);
        }
        return new SqlExecutionException(message, e);
    }

    private static String assertionMessage(String message) {
        int start = message.indexOf(SqlAssertionException.MARKER);
        if (start < 0) return null;
        start += SqlAssertionException.MARKER.length();
        int end = message.indexOf(SqlAssertionException.MARKER, start);
        return end < 0 ? message.substring(start) : message.substring(start, end);
    }
}
