// Stand-in for the outside DMF framework's NoSQL processor base (can't be had here): answers NoSQL queries in Java.
package com._1c.dmf.sourceframework;

import com._1c.dmf.nosql.NoSqlStoreDocument;
import com._1c.dmf.nosql.QueriableArrayImpl;
import com._1c.dmf.nosql.QueryNoSql;

/**
 * A processor, written in Java (or Kotlin), that answers the queries the source processor makes to one NoSQL store.
 */
public abstract class NoSqlSourceJavaProcessorAbstr {
    /**
     * Returns the documents of the store that meet {@code noSql}.
     */
    public abstract QueriableArrayImpl<NoSqlStoreDocument> process(QueryNoSql noSql);
}
