// Stand-in for the outside DMF framework's table description (can't be had here): names a regular or temporary table.
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.Objects;

/**
 * A table that statements name: a regular table, written as its identifier, or a temporary table, written with its
 * raw database name. Made by {@link SqlOperators}.
 */
public final class TableDescription {
    private final SqlIdentifier tableName;
    private final boolean temporary;

    TableDescription(SqlIdentifier tableName, boolean temporary) {
        this.tableName = Objects.requireNonNull(tableName, "tableName");
        this.temporary = temporary;
    }

    /** The table's name. */
    public SqlIdentifier getTableName() {
        return tableName;
    }

    /** Whether this is a temporary table. */
    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TableDescription
            && tableName.equals(((TableDescription) o).tableName) && temporary == ((TableDescription) o).temporary;
    }

    @Override
    public int hashCode() {
        return 31 * tableName.hashCode() + (temporary ? 1 : 0);
    }

    /**
     * The table as written in SQL text.
     */
    @Override
    public String toString() {
        return temporary ? tableName.getName() : tableName.toString();
    }
}
