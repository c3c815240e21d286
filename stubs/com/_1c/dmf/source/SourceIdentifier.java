// Stand-in for the outside DMF framework's source identifier (can't be had here): a name of a source or a column.
package com._1c.dmf.source;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A name of a source (its alias in a query) or of a column of a source. Compared by its exact spelling.
 */
public final class SourceIdentifier extends NamedId {
    private static final AtomicLong RANDOM_COUNTER = new AtomicLong();

    private SourceIdentifier(String name) {
        super(name);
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
}
