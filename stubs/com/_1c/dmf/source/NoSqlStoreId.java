// Stand-in for the outside DMF framework's NoSQL store id (can't be had here): names one NoSQL store a source processor can read.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * Identifies one NoSQL store among those handed to a source processor. Compared by its name.
 */
public final class NoSqlStoreId {
    private final String name;

    /**
     * The id named {@code name}.
     */
    public NoSqlStoreId(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** The id's name. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NoSqlStoreId && name.equals(((NoSqlStoreId) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
