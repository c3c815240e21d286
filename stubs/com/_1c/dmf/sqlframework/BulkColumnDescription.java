// Stand-in for the outside DMF framework's bulk column description (can't be had here): a column a bulk insert fills.
package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;

import java.util.Objects;

/**
 * A column that a bulk insert fills: its name and type.
 */
public final class BulkColumnDescription {
    private final SqlIdentifier name;
    private final SqlType type;

    /**
     * The column {@code name} of type {@code type}.
     */
    public BulkColumnDescription(SqlIdentifier name, SqlType type) {
        this.name = Objects.requireNonNull(name, "name");
        this.type = Objects.requireNonNull(type, "type");
    }

    /** The column's name. */
    public SqlIdentifier getName() {
        return name;
    }

    /** The column's type. */
    public SqlType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BulkColumnDescription
            && name.equals(((BulkColumnDescription) o).name) && type.equals(((BulkColumnDescription) o).type);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
