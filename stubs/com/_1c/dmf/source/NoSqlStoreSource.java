// Stand-in for the outside DMF framework's NoSQL store source (can't be had here): documents queried from a NoSQL store.
package com._1c.dmf.source;

import com._1c.dmf.nosql.NoSqlStoreType;
import java.util.Objects;

/**
 * Documents queried from a NoSQL store of a kind that takes queries (Xodus, Nitrite), through the processor handed to
 * the source processor under the store's id.
 */
public final class NoSqlStoreSource extends AliasedSource {
    private final NoSqlStoreType storeType;
    private final NoSqlStoreId storeId;
    private final OrderedColumns<Class<?>> columns;

    /**
     * A node made of the given parts.
     */
    public NoSqlStoreSource(SourceIdentifier alias, NoSqlStoreType storeType, NoSqlStoreId storeId, OrderedColumns<Class<?>> columns) {
        super(alias);
        this.storeType = Objects.requireNonNull(storeType, "storeType");
        this.storeId = Objects.requireNonNull(storeId, "storeId");
        this.columns = Objects.requireNonNull(columns, "columns");
    }

    /** The kind of the store. */
    public NoSqlStoreType getStoreType() {
        return storeType;
    }

    /** The store queried. */
    public NoSqlStoreId getStoreId() {
        return storeId;
    }

    /** The columns read (empty: the columns are found from the expressions over the source). */
    public OrderedColumns<Class<?>> getColumns() {
        return columns;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), storeType, storeId, columns};
    }
}
