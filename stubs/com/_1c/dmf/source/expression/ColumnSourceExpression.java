// Stand-in for the outside DMF framework's column source expression (can't be had here): a column of a named source.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import java.util.Objects;

/**
 * The value of a column of the row of the source known by a name.
 */
public final class ColumnSourceExpression extends SourceExpression {
    private final SourceIdentifier source;
    private final SourceIdentifier column;

    /**
     * A node made of the given parts.
     */
    public ColumnSourceExpression(SourceIdentifier source, SourceIdentifier column) {
        this.source = Objects.requireNonNull(source, "source");
        this.column = Objects.requireNonNull(column, "column");
    }

    /** The name of the source. */
    public SourceIdentifier getSource() {
        return source;
    }

    /** The name of the column. */
    public SourceIdentifier getColumn() {
        return column;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, column};
    }
}
