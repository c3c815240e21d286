// Stand-in part of the outside DMF framework's SQL executor (can't be had here): a query result over a JDBC ResultSet.
package com._1c.dmf.sqlframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.ISqlRowSet;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A forward-only result over a JDBC {@link ResultSet}; closing it closes the statement too.
 */
final class JdbcSqlRowSet implements ISqlRowSet {
    private final JdbcSqlConnection connection;
    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private final boolean sqlite;
    private boolean closed;

    JdbcSqlRowSet(JdbcSqlConnection connection, PreparedStatement statement, ResultSet resultSet) {
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;
        this.sqlite = connection.getDatabaseType() == DatabaseType.SQLITE;
    }

    @Override
    public boolean next() {
        if (closed) throw new IllegalStateException("Row set is closed");
        try {
            return resultSet.next();
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        connection.release(statement);
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return resultSet.getString(columnIndex);
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) {
        try {
            return resultSet.getBigDecimal(columnIndex);
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public Boolean getBoolean(int columnIndex) {
        try {
            boolean value = resultSet.getBoolean(columnIndex);
            return resultSet.wasNull() ? null : value;
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public byte[] getBytes(int columnIndex) {
        try {
            return resultSet.getBytes(columnIndex);
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public LocalDate getLocalDate(int columnIndex) {
        try {
            if (sqlite) {
                java.time.LocalDateTime value = JdbcValues.parseSqliteDateTime(resultSet.getString(columnIndex));
                return value == null ? null : JdbcValues.toThreeTen(value.toLocalDate());
            }
            return JdbcValues.toThreeTen(resultSet.getObject(columnIndex, java.time.LocalDate.class));
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public LocalTime getLocalTime(int columnIndex) {
        try {
            if (sqlite) {
                return JdbcValues.toThreeTen(JdbcValues.parseSqliteTime(resultSet.getString(columnIndex)));
            }
            return JdbcValues.toThreeTen(resultSet.getObject(columnIndex, java.time.LocalTime.class));
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public LocalDateTime getLocalDateTime(int columnIndex) {
        try {
            if (sqlite) {
                return JdbcValues.toThreeTen(JdbcValues.parseSqliteDateTime(resultSet.getString(columnIndex)));
            }
            java.time.LocalDateTime value;
            try {
                value = resultSet.getObject(columnIndex, java.time.LocalDateTime.class);
            } catch (SQLException notLocal) {
                // e.g. a TIMESTAMP WITH TIME ZONE column on PostgreSQL: read as a timestamp in the JVM's zone
                java.sql.Timestamp timestamp = resultSet.getTimestamp(columnIndex);
                value = timestamp == null ? null : timestamp.toLocalDateTime();
            }
            return JdbcValues.toThreeTen(value);
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }

    @Override
    public Integer getInteger(int columnIndex) {
        try {
            int value = resultSet.getInt(columnIndex);
            return resultSet.wasNull() ? null : value;
        } catch (SQLException e) {
            throw connection.translate(e);
        }
    }
}
