// Stand-in for the outside DMF framework's offset source (can't be had here): the rows of a source after the first ones.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The rows of a source after skipping a given number of first ones.
 */
public final class OffsetSource extends Source {
    private final Source source;
    private final int offset;

    /**
     * A node made of the given parts.
     */
    public OffsetSource(Source source, int offset) {
        this.source = Objects.requireNonNull(source, "source");
        this.offset = offset;
    }

    /** The source. */
    public Source getSource() {
        return source;
    }

    /** The number of rows skipped. */
    public int getOffset() {
        return offset;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, offset};
    }
}
