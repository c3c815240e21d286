// Stand-in for the outside DMF framework's date difference source expression (can't be had here): the number of units between two date-times.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;
import org.threeten.bp.temporal.ChronoField;

/**
 * The number of whole units of a field between two dates, times or date-times (second minus first).
 */
public final class DateDiffSourceExpression extends SourceExpression {
    private final ChronoField field;
    private final SourceExpression first;
    private final SourceExpression second;

    /**
     * A node made of the given parts.
     */
    public DateDiffSourceExpression(ChronoField field, SourceExpression first, SourceExpression second) {
        this.field = Objects.requireNonNull(field, "field");
        this.first = Objects.requireNonNull(first, "first");
        this.second = Objects.requireNonNull(second, "second");
    }

    /** The field whose unit is counted. */
    public ChronoField getField() {
        return field;
    }

    /** The start. */
    public SourceExpression getFirst() {
        return first;
    }

    /** The end. */
    public SourceExpression getSecond() {
        return second;
    }

    @Override
    protected Object[] components() {
        return new Object[] {field, first, second};
    }
}
