// Stand-in for the outside DMF framework's date-time part source expression (can't be had here): a field of a date-time.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;
import org.threeten.bp.temporal.ChronoField;

/**
 * A field (year, month, day of week, ...) of a date, a time or a date-time.
 */
public final class DateTimePartSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final ChronoField field;

    /**
     * A node made of the given parts.
     */
    public DateTimePartSourceExpression(SourceExpression operand, ChronoField field) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.field = Objects.requireNonNull(field, "field");
    }

    /** The date, time or date-time. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The field. */
    public ChronoField getField() {
        return field;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, field};
    }
}
