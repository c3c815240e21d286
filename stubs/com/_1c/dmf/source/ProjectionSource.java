// Stand-in for the outside DMF framework's projection source (can't be had here): computed columns of a source under a name.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The columns computed by expressions over each row of a source, known by a name.
 */
public final class ProjectionSource extends AliasedSource {
    private final Source source;
    private final OrderedColumns<SourceExpression> columns;

    /**
     * A node made of the given parts.
     */
    public ProjectionSource(SourceIdentifier alias, Source source, OrderedColumns<SourceExpression> columns) {
        super(alias);
        this.source = Objects.requireNonNull(source, "source");
        this.columns = Objects.requireNonNull(columns, "columns");
    }

    /** The source projected. */
    public Source getSource() {
        return source;
    }

    /** The columns, each with the expression computing it. */
    public OrderedColumns<SourceExpression> getColumns() {
        return columns;
    }

    @Override
    protected Object[] components() {
        return new Object[] {getAlias(), source, columns};
    }
}
