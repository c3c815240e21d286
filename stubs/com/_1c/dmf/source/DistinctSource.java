// Stand-in for the outside DMF framework's distinct source (can't be had here): the rows of a source without repeats.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The rows of a source, each distinct row once.
 */
public final class DistinctSource extends Source {
    private final Source source;

    /**
     * A node made of the given parts.
     */
    public DistinctSource(Source source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    /** The source. */
    public Source getSource() {
        return source;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source};
    }
}
