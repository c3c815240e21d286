// Stand-in for the outside DMF framework's date-time construction source expression (can't be had here): a date-time from its parts.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The date-time made of its parts (each an integer).
 */
public final class DateTimeSourceExpression extends SourceExpression {
    private final SourceExpression year;
    private final SourceExpression month;
    private final SourceExpression day;
    private final SourceExpression hour;
    private final SourceExpression minute;
    private final SourceExpression second;
    private final SourceExpression nano;

    /**
     * A node made of the given parts.
     */
    public DateTimeSourceExpression(SourceExpression year, SourceExpression month, SourceExpression day, SourceExpression hour, SourceExpression minute, SourceExpression second, SourceExpression nano) {
        this.year = Objects.requireNonNull(year, "year");
        this.month = Objects.requireNonNull(month, "month");
        this.day = Objects.requireNonNull(day, "day");
        this.hour = Objects.requireNonNull(hour, "hour");
        this.minute = Objects.requireNonNull(minute, "minute");
        this.second = Objects.requireNonNull(second, "second");
        this.nano = Objects.requireNonNull(nano, "nano");
    }

    /** The year. */
    public SourceExpression getYear() {
        return year;
    }

    /** The month. */
    public SourceExpression getMonth() {
        return month;
    }

    /** The day. */
    public SourceExpression getDay() {
        return day;
    }

    /** The hour. */
    public SourceExpression getHour() {
        return hour;
    }

    /** The minute. */
    public SourceExpression getMinute() {
        return minute;
    }

    /** The second. */
    public SourceExpression getSecond() {
        return second;
    }

    /** The nano. */
    public SourceExpression getNano() {
        return nano;
    }

    @Override
    protected Object[] components() {
        return new Object[] {year, month, day, hour, minute, second, nano};
    }
}
