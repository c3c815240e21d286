// Stand-in for the outside DMF framework's SQL source id (can't be had here): names one SQL executor (database) a source processor can read.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * Identifies one SQL executor (database) among those handed to a source processor. Compared by its name.
 */
public final class SqlSourceId {
    private static final SqlSourceId DEFAULT = new SqlSourceId("default");

    /**
     * The id of the main database, under which its SQL executor is handed to the source processor.
     */
    public static SqlSourceId defaultId() {
        return DEFAULT;
    }

    private final String name;

    /**
     * The id named {@code name}.
     */
    public SqlSourceId(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** The id's name. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SqlSourceId && name.equals(((SqlSourceId) o).name);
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
