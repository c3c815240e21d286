// Stand-in for the outside DMF framework's SQL executor (can't be had here): runs SQL operators on a database.
package com._1c.dmf.sqlframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.TableDescription;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL operators. Named parameters are bound from the operator's own values, overridden by any values passed
 * with the call. Failures are thrown as {@link SqlExecutionException} or one of its subclasses.
 */
public interface ISqlExecutor {
    /** Runs a statement (e.g. DDL) that yields no rows. */
    void execute(SqlOperator sqlOperator);

    /** Runs statements in order, consecutive ones with the same text as one JDBC batch. */
    void executeBatch(List<SqlOperator> sqlOperators);

    /** Runs a DML statement and returns the count of rows it changed. */
    int update(DmlOperator dmlOperator);

    /** Runs a query with extra parameter values. */
    ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap);

    /** Runs a query. */
    ISqlRowSet executeQuery(SqlOperator sqlQuery);

    /** Runs a query with extra parameter values, fetching through a cursor or not. */
    ISqlRowSet executeQuery(
        SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap, CursorUsage cursorUsage);

    /** Runs a query, fetching through a cursor or not. */
    ISqlRowSet executeQuery(SqlOperator sqlQuery, CursorUsage cursorUsage);

    /** The kind of DBMS. */
    DatabaseType getDatabaseType();

    /** The server's version where it matters (MS SQL Server), otherwise {@code null}. */
    IDbmsVersion getDbmsVersion();

    /**
     * Inserts the rows of {@code rowsData} (values in the order of {@code columnDescriptions}) into the table.
     * {@code unsafe}: the table's data is being replaced; on PostgreSQL the table is emptied first.
     */
    void bulkInsert(
        TableDescription tableDescription, List<BulkColumnDescription> columnDescriptions,
        Iterator<Object[]> rowsData, boolean unsafe);
}
