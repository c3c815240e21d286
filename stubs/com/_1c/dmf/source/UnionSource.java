// Stand-in for the outside DMF framework's union source (can't be had here): the rows of two sources together.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The rows of two sources with the same columns, one after the other (all of them, or each distinct row once), known by
 * a name.
 */
public final class UnionSource extends AliasedSource {
    private final boolean all;
    private final Source first;
    private final Source second;

    /**
     * A node made of the given parts.
     */
    public UnionSource(SourceIdentifier alias, boolean all, Source first, Source second) {
        super(alias);
        this.all = all;
        this.first = Objects.requireNonNull(first, "first");
        this.second = Objects.requireNonNull(second, "second");
    }

    /** Whether every row is kept (UNION ALL) rather than each distinct row once. */
    public boolean isAll() {
        return all;
    }

    /** The first source. */
    public Source getFirst() {
        return first;
    }

    /** The second source. */
    public Source getSecond() {
        return second;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), all, first, second};
    }
}
