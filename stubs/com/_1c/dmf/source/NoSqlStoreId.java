// Stand-in for the outside DMF framework's NoSQL store id (can't be had here): names one NoSQL store a source processor can read.
package com._1c.dmf.source;

/**
 * Identifies one NoSQL store among those handed to a source processor. Compared by its name.
 */
public final class NoSqlStoreId extends NamedId {
    /**
     * The id named {@code name}.
     */
    public NoSqlStoreId(String name) {
        super(name);
    }
}
