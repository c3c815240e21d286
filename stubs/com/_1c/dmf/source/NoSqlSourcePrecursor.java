// Stand-in for the outside DMF framework's NoSQL source precursor (can't be had here): a NoSQL source under the name a query uses.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * A NoSQL source (queried or fixed) under the name the query uses for it; the columns of its documents are found from
 * the NoSQL column expressions that name it.
 */
public final class NoSqlSourcePrecursor extends AliasedSource {
    private final Source source;

    /**
     * A node made of the given parts.
     */
    public NoSqlSourcePrecursor(SourceIdentifier alias, Source source) {
        super(alias);
        this.source = Objects.requireNonNull(source, "source");
    }

    /** The NoSQL source itself. */
    public Source getSource() {
        return source;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), source};
    }
}
