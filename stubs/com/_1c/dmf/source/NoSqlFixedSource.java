// Stand-in for the outside DMF framework's fixed NoSQL source (can't be had here): documents given in full.
package com._1c.dmf.source;

import com._1c.dmf.nosql.NoSqlStoreDocument;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Documents read in full from a NoSQL store beforehand and given as they are.
 */
public final class NoSqlFixedSource extends Source {
    private final List<NoSqlStoreDocument> documents;

    /**
     * A node made of the given parts.
     */
    public NoSqlFixedSource(List<NoSqlStoreDocument> documents) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
    }

    /** The documents, in order. */
    public List<NoSqlStoreDocument> getDocuments() {
        return documents;
    }

    @Override
    protected Object[] components() {
        return new Object[] {documents};
    }
}
