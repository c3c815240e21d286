// Stand-in for the outside DMF framework's table source (can't be had here): a database table read through the SQL part.
package com._1c.dmf.source;

import com._1c.dmf.sql.SqlIdentifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A table of the main database, read through its SQL executor: the table's name and the columns read, each with the
 * Java class of its values.
 */
public final class TableSource extends AliasedSource {
    private final SqlIdentifier table;
    private final List<SqlIdentifier> columns;
    private final List<Class<?>> types;

    /**
     * A node made of the given parts.
     */
    public TableSource(SourceIdentifier alias, SqlIdentifier table, List<SqlIdentifier> columns, List<Class<?>> types) {
        super(alias);
        this.table = Objects.requireNonNull(table, "table");
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.types = Collections.unmodifiableList(new ArrayList<>(types));
    }

    /** The table's name in the database. */
    public SqlIdentifier getTable() {
        return table;
    }

    /** The columns read, in order. */
    public List<SqlIdentifier> getColumns() {
        return columns;
    }

    /** The Java class of each column's values, matched by position. */
    public List<Class<?>> getTypes() {
        return types;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), table, columns, types};
    }
}
