// Stand-in for the outside DMF framework's temporary table source (can't be had here): a temporary table read through the SQL part.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * A temporary table of a database, read through the SQL executor of that database.
 */
public final class TemporaryTableSource extends AliasedSource {
    private final SourceIdentifier originalName;
    private final OrderedColumns<Class<?>> columns;
    private final SqlSourceId sqlSourceId;

    /**
     * A node made of the given parts.
     */
    public TemporaryTableSource(SourceIdentifier alias, SourceIdentifier originalName, OrderedColumns<Class<?>> columns, SqlSourceId sqlSourceId) {
        super(alias);
        this.originalName = Objects.requireNonNull(originalName, "originalName");
        this.columns = Objects.requireNonNull(columns, "columns");
        this.sqlSourceId = Objects.requireNonNull(sqlSourceId, "sqlSourceId");
    }

    /** The temporary table's name in the database. */
    public SourceIdentifier getOriginalName() {
        return originalName;
    }

    /** The columns read, each with the Java class of its values. */
    public OrderedColumns<Class<?>> getColumns() {
        return columns;
    }

    /** The database (SQL executor) that holds the table. */
    public SqlSourceId getSqlSourceId() {
        return sqlSourceId;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), originalName, columns, sqlSourceId};
    }
}
