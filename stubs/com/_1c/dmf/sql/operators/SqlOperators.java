// Stand-in for the outside DMF framework's operator factory (can't be had here): builds tables and SQL operators.
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Factory of table descriptions and operators.
 */
public final class SqlOperators {
    private SqlOperators() {
    }

    /**
     * A regular table named by {@code tableName}.
     */
    public static TableDescription tableDescription(SqlIdentifier tableName) {
        return new TableDescription(tableName, false);
    }

    /**
     * A temporary table with the raw database name {@code dbTableName}.
     */
    public static TableDescription tempTableDescription(String dbTableName) {
        return new TableDescription(SqlIdentifier.name(dbTableName), true);
    }

    /**
     * A reference to the table {@code description} under the name {@code name}, for use in an operator.
     */
    public static Table table(SqlIdentifier name, TableDescription description) {
        return new Table(name, description);
    }

    /**
     * {@code DELETE FROM table}, restricted by {@code where} (SQL text with {@code :name} parameters; {@code null}:
     * all rows) whose parameter values are {@code parameters} ({@code null}: none).
     */
    public static DeleteOperator delete(Table table, String where, Map<SqlIdentifier, ConstantSqlExpression> parameters) {
        String text = "DELETE FROM " + table + (where == null ? "" : " WHERE " + where);
        return new DeleteOperator(text, parameters == null ? Collections.emptyMap() : parameters);
    }

    /**
     * A table as an operator names it.
     */
    public static final class Table {
        private final SqlIdentifier name;
        private final TableDescription description;

        private Table(SqlIdentifier name, TableDescription description) {
            this.name = Objects.requireNonNull(name, "name");
            this.description = Objects.requireNonNull(description, "description");
        }

        /** The table as written in SQL text. */
        @Override
        public String toString() {
            return description.isTemporary() ? name.getName() : name.toString();
        }
    }
}
