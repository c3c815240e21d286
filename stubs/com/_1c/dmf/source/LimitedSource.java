// Stand-in for the outside DMF framework's limited source (can't be had here): the first rows of a source.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The first rows of a source, at most a given number.
 */
public final class LimitedSource extends Source {
    private final Source source;
    private final int limit;

    /**
     * A node made of the given parts.
     */
    public LimitedSource(Source source, int limit) {
        this.source = Objects.requireNonNull(source, "source");
        this.limit = limit;
    }

    /** The source. */
    public Source getSource() {
        return source;
    }

    /** The greatest number of rows. */
    public int getLimit() {
        return limit;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, limit};
    }
}
