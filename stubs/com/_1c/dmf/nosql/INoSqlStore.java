// Stand-in for the outside DMF framework's NoSQL store (can't be had here): a store of documents.
package com._1c.dmf.nosql;

import java.util.Map;

/**
 * A store of documents, each a map from field names to values.
 */
public interface INoSqlStore {
    /**
     * The engine the store runs on.
     */
    NoSqlStoreType getType();

    /**
     * All documents of the store, each a map from field names to values.
     */
    Iterable<Map<String, Object>> getAllData();
}
