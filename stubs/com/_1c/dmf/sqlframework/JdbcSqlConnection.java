// Stand-in for the outside DMF framework's SQL connection implementation (can't be had here): ISqlConnection over JDBC.
package com._1c.dmf.sqlframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.TableDescription;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * An {@link ISqlConnection} over a {@link Connection}: statements run as prepared statements with their named
 * parameters bound as JDBC parameters; transactions switch auto-commit off; cancelling cancels the running
 * statements. Closing closes the JDBC connection (a pooled one goes back to its pool).
 */
public class JdbcSqlConnection implements ISqlConnection {
    private static final AtomicLong IDS = new AtomicLong();
    private static final int BULK_BATCH_SIZE = 1000;
    private static final int CURSOR_FETCH_SIZE = 1000;

    private final Connection connection;
    private final DatabaseType databaseType;
    private final String id = "sql" + IDS.incrementAndGet();
    private final Set<PreparedStatement> statements = ConcurrentHashMap.newKeySet();
    private volatile boolean cancelled;
    private boolean closed;
    private String transactionId;
    private long transactionCount;
    private IDbmsVersion dbmsVersion;
    private boolean dbmsVersionRead;

    /**
     * Wraps {@code connection} to a DBMS of kind {@code databaseType}; the connection is owned from now on.
     */
    public JdbcSqlConnection(Connection connection, DatabaseType databaseType) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.databaseType = Objects.requireNonNull(databaseType, "databaseType");
    }

    @Override
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    @Override
    public synchronized IDbmsVersion getDbmsVersion() {
        if (!dbmsVersionRead) {
            if (databaseType == DatabaseType.MS_SQL_SERVER) {
                try {
                    dbmsVersion = new MsSqlVersion(connection.getMetaData().getDatabaseMajorVersion());
                } catch (SQLException e) {
                    throw translate(e);
                }
            }
            dbmsVersionRead = true;
        }
        return dbmsVersion;
    }

    @Override
    public void beginTransaction() {
        if (transactionId != null) throw new IllegalStateException("Transaction already started");
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw translate(e);
        }
        transactionId = id + "-tx" + ++transactionCount;
    }

    @Override
    public boolean isTransactionStarted() {
        return transactionId != null;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public void commit() {
        if (transactionId == null) throw new IllegalStateException("No transaction started");
        try {
            connection.commit();
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            endTransaction();
        }
    }

    @Override
    public void rollback() {
        if (transactionId == null) throw new IllegalStateException("No transaction started");
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            endTransaction();
        }
    }

    private void endTransaction() {
        transactionId = null;
        try {
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            statements.forEach(this::closeQuietly);
            if (transactionId != null) {
                transactionId = null;
                connection.rollback();
            }
            connection.close();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    @Override
    public void evict() {
        if (closed) return;
        closed = true;
        statements.forEach(this::closeQuietly);
        try {
            connection.close();
        } catch (SQLException ignored) {
            // the connection is dropped as broken anyway
        }
    }

    @Override
    public void cancelAllQueries() {
        cancelled = true;
        for (PreparedStatement statement : statements) {
            try {
                statement.cancel();
            } catch (SQLException ignored) {
                // the statement may have finished meanwhile
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void execute(SqlOperator sqlOperator) {
        PreparedStatement statement = prepare(sqlOperator, Collections.emptyMap());
        try {
            statement.execute();
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            release(statement);
        }
    }

    @Override
    public int update(DmlOperator dmlOperator) {
        PreparedStatement statement = prepare(dmlOperator, Collections.emptyMap());
        try {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            release(statement);
        }
    }

    @Override
    public void executeBatch(List<SqlOperator> sqlOperators) {
        int i = 0;
        while (i < sqlOperators.size()) {
            String text = sqlOperators.get(i).getText();
            int end = i + 1;
            while (end < sqlOperators.size() && sqlOperators.get(end).getText().equals(text)) {
                end++;
            }
            if (end - i == 1) {
                execute(sqlOperators.get(i));
            } else {
                NamedParameters parsed = NamedParameters.parse(text);
                PreparedStatement statement = prepare(parsed.jdbcText);
                try {
                    for (SqlOperator operator : sqlOperators.subList(i, end)) {
                        bind(statement, parsed, operator.getParameters(), Collections.emptyMap());
                        statement.addBatch();
                    }
                    statement.executeBatch();
                } catch (SQLException e) {
                    throw translate(e);
                } finally {
                    release(statement);
                }
            }
            i = end;
        }
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery) {
        return executeQuery(sqlQuery, Collections.emptyMap(), CursorUsage.AUTO);
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery, CursorUsage cursorUsage) {
        return executeQuery(sqlQuery, Collections.emptyMap(), cursorUsage);
    }

    @Override
    public ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap) {
        return executeQuery(sqlQuery, paramsMap, CursorUsage.AUTO);
    }

    @Override
    public ISqlRowSet executeQuery(
        SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap, CursorUsage cursorUsage) {
        PreparedStatement statement = prepare(sqlQuery, paramsMap);
        try {
            if (cursorUsage == CursorUsage.YES) {
                statement.setFetchSize(CURSOR_FETCH_SIZE);
            }
            return new JdbcSqlRowSet(this, statement, statement.executeQuery());
        } catch (SQLException e) {
            release(statement);
            throw translate(e);
        } catch (RuntimeException e) {
            release(statement);
            throw e;
        }
    }

    @Override
    public void bulkInsert(
        TableDescription tableDescription, List<BulkColumnDescription> columnDescriptions,
        Iterator<Object[]> rowsData, boolean unsafe) {
        if (unsafe && databaseType == DatabaseType.POSTGRESQL) {
            execute(new SqlOperator("DELETE FROM " + tableDescription));
        }
        String text = "INSERT INTO " + tableDescription
            + columnDescriptions.stream().map(c -> c.getName().toString()).collect(Collectors.joining(", ", " (", ")"))
            + columnDescriptions.stream().map(c -> "?").collect(Collectors.joining(", ", " VALUES (", ")"));
        PreparedStatement statement = prepare(text);
        try {
            int pending = 0;
            while (rowsData.hasNext()) {
                Object[] row = rowsData.next();
                for (int i = 0; i < columnDescriptions.size(); i++) {
                    JdbcValues.bind(statement, i + 1, i < row.length ? row[i] : null,
                        columnDescriptions.get(i).getType().getJdbcType(), databaseType);
                }
                statement.addBatch();
                if (++pending == BULK_BATCH_SIZE) {
                    statement.executeBatch();
                    pending = 0;
                }
            }
            if (pending > 0) {
                statement.executeBatch();
            }
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            release(statement);
        }
    }

    /** Maps a driver exception of this connection. */
    SqlExecutionException translate(SQLException e) {
        return SqlExceptionTranslator.translate(e, databaseType, cancelled);
    }

    /** Closes a statement this connection prepared and forgets it. */
    void release(PreparedStatement statement) {
        statements.remove(statement);
        closeQuietly(statement);
    }

    private void closeQuietly(PreparedStatement statement) {
        try {
            statement.close();
        } catch (SQLException ignored) {
            // nothing more to release
        }
    }

    private PreparedStatement prepare(SqlOperator operator, Map<SqlIdentifier, ConstantSqlExpression> extraParameters) {
        NamedParameters parsed = NamedParameters.parse(operator.getText());
        PreparedStatement statement = prepare(parsed.jdbcText);
        try {
            bind(statement, parsed, operator.getParameters(), extraParameters);
            return statement;
        } catch (SQLException e) {
            release(statement);
            throw translate(e);
        } catch (RuntimeException e) {
            release(statement);
            throw e;
        }
    }

    private PreparedStatement prepare(String jdbcText) {
        if (closed) throw new IllegalStateException("Connection " + id + " is closed");
        if (cancelled) throw new SqlQueryCancelledException("Queries of connection " + id + " were cancelled");
        PreparedStatement statement;
        try {
            statement = connection.prepareStatement(jdbcText);
        } catch (SQLException e) {
            throw translate(e);
        }
        statements.add(statement);
        if (cancelled) {
            // cancelled while preparing: the cancel did not see this statement
            release(statement);
            throw new SqlQueryCancelledException("Queries of connection " + id + " were cancelled");
        }
        return statement;
    }

    private void bind(
        PreparedStatement statement, NamedParameters parsed,
        Map<SqlIdentifier, ConstantSqlExpression> own, Map<SqlIdentifier, ConstantSqlExpression> extra)
        throws SQLException {
        if (parsed.names.isEmpty()) return;
        Map<String, ConstantSqlExpression> values = new HashMap<>();
        own.forEach((k, v) -> values.put(k.getName(), v));
        extra.forEach((k, v) -> values.put(k.getName(), v));
        for (int i = 0; i < parsed.names.size(); i++) {
            String name = parsed.names.get(i);
            if (!values.containsKey(name)) {
                throw new SqlExecutionException("No value for parameter :" + name);
            }
            ConstantSqlExpression value = values.get(name);
            JdbcValues.bind(statement, i + 1, value == null ? null : value.getValue(),
                JdbcValues.nullType(value == null ? null : value.getType()), databaseType);
        }
    }

    @Override
    public String toString() {
        return id + "(" + databaseType + ")";
    }
}
