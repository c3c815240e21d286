// Stand-in for the outside DMF framework's source identifier (can't be had here): a name of a source or a column.
package com._1c.dmf.source;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A name of a source (its alias in a query) or of a column of a source. Compared by its exact spelling.
 */
public final class SourceIdentifier {
    private static final AtomicLong RANDOM_COUNTER = new AtomicLong();

    private final String name;

    private SourceIdentifier(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * Returns the identifier spelled {@code name}.
     */
    public static SourceIdentifier sourceName(String name) {
        return new SourceIdentifier(name);
    }

    /**
     * Returns a new identifier that differs from every other one made by this method (for sources nobody names).
     */
    public static SourceIdentifier randomIdentifier() {
        return new SourceIdentifier("$source" + RANDOM_COUNTER.incrementAndGet());
    }

    /** The identifier's spelling. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SourceIdentifier && name.equals(((SourceIdentifier) o).name);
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
