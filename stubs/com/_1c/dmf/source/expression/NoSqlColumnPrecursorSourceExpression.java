// Stand-in for the outside DMF framework's NoSQL column precursor source expression (can't be had here): a field of the documents of a NoSQL source.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import java.util.Objects;

/**
 * The value of a field of the document of the NoSQL source known by a name, converted to the Java class given for it.
 */
public final class NoSqlColumnPrecursorSourceExpression extends SourceExpression {
    private final SourceIdentifier source;
    private final OrderedColumns.Column<Class<?>> column;

    /**
     * A node made of the given parts.
     */
    public NoSqlColumnPrecursorSourceExpression(SourceIdentifier source, OrderedColumns.Column<Class<?>> column) {
        this.source = Objects.requireNonNull(source, "source");
        this.column = Objects.requireNonNull(column, "column");
    }

    /** The name of the NoSQL source. */
    public SourceIdentifier getSource() {
        return source;
    }

    /** The field's name and the Java class of its values. */
    public OrderedColumns.Column<Class<?>> getColumn() {
        return column;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, column};
    }
}
