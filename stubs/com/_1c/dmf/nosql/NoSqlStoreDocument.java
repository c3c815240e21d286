// Stand-in for the outside DMF framework's NoSQL document (can't be had here): one document of a NoSQL store.
package com._1c.dmf.nosql;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One document of a NoSQL store: its fields, each a name with a value.
 */
public final class NoSqlStoreDocument {
    private final Map<String, Object> fields;

    /**
     * The document of {@code fields} (name to value; copied).
     */
    public NoSqlStoreDocument(Map<String, Object> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    /** The fields, name to value. */
    public Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NoSqlStoreDocument && fields.equals(((NoSqlStoreDocument) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
