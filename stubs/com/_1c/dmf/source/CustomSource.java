// Stand-in for the outside DMF framework's custom source (can't be had here): rows read from a custom source connection.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * Rows read from a custom source connection: the connection's id and the columns it yields, each with the Java class of
 * its values. A connection that converts a whole query may subclass this to carry the query it runs (overriding
 * {@link #components()} to add it).
 */
public class CustomSource extends AliasedSource {
    private final CustomSourceId id;
    private final OrderedColumns<Class<?>> columns;

    /**
     * A node made of the given parts.
     */
    public CustomSource(SourceIdentifier alias, CustomSourceId id, OrderedColumns<Class<?>> columns) {
        super(alias);
        this.id = Objects.requireNonNull(id, "id");
        this.columns = Objects.requireNonNull(columns, "columns");
    }

    /** The custom source connection that yields the rows. */
    public CustomSourceId getId() {
        return id;
    }

    /** The columns yielded, each with the Java class of its values. */
    public OrderedColumns<Class<?>> getColumns() {
        return columns;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), id, columns};
    }
}
