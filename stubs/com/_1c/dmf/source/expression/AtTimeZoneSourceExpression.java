// Stand-in for the outside DMF framework's AT TIME ZONE source expression (can't be had here): a date-time moved between time zones.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A local date-time taken as local in (or converted to local of) a named time zone.
 */
public final class AtTimeZoneSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final SourceExpression timeZone;

    /**
     * A node made of the given parts.
     */
    public AtTimeZoneSourceExpression(SourceExpression operand, SourceExpression timeZone) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.timeZone = Objects.requireNonNull(timeZone, "timeZone");
    }

    /** The date-time. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The name of the time zone (a string). */
    public SourceExpression getTimeZone() {
        return timeZone;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, timeZone};
    }
}
