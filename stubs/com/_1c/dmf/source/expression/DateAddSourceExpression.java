// Stand-in for the outside DMF framework's date add source expression (can't be had here): a date-time moved by an amount of a unit.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;
import org.threeten.bp.temporal.ChronoField;

/**
 * A date, time or date-time moved by an amount of the unit of a field (seconds, days, months, ...).
 */
public final class DateAddSourceExpression extends SourceExpression {
    private final ChronoField field;
    private final SourceExpression amount;
    private final SourceExpression operand;

    /**
     * A node made of the given parts.
     */
    public DateAddSourceExpression(ChronoField field, SourceExpression amount, SourceExpression operand) {
        this.field = Objects.requireNonNull(field, "field");
        this.amount = Objects.requireNonNull(amount, "amount");
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The field whose unit is added. */
    public ChronoField getField() {
        return field;
    }

    /** The amount added (may be negative). */
    public SourceExpression getAmount() {
        return amount;
    }

    /** The date, time or date-time. */
    public SourceExpression getOperand() {
        return operand;
    }

    @Override
    protected Object[] components() {
        return new Object[] {field, amount, operand};
    }
}
