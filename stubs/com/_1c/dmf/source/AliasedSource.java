// Stand-in for the outside DMF framework's aliased source (can't be had here): a source known by a name.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * A source known by a name (its alias), by which the expressions over its rows name its columns.
 */
public abstract class AliasedSource extends Source {
    private final SourceIdentifier alias;

    /**
     * A source known as {@code alias}.
     */
    protected AliasedSource(SourceIdentifier alias) {
        this.alias = Objects.requireNonNull(alias, "alias");
    }

    /** The name by which the source is known. */
    public SourceIdentifier getAlias() {
        return alias;
    }
}
