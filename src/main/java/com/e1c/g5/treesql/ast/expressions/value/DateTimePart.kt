package com.e1c.g5.treesql.ast.expressions.value

import org.threeten.bp.temporal.ChronoField

/**
 * A part of a date and time that functions take, change or add to.
 */
enum class DateTimePart(
    /** The field of the part. */
    val chronoField: ChronoField,
    /** The greatest number of digits of the part's value. */
    val integerPartLength: Int,
) {
    /** The year. */
    YEAR(ChronoField.YEAR, 4),

    /** The month of the year, 1 to 12. */
    MONTH_OF_YEAR(ChronoField.MONTH_OF_YEAR, 2),

    /** The day of the month, 1 to 31. */
    DAY_OF_MONTH(ChronoField.DAY_OF_MONTH, 2),

    /** The hour of the day, 0 to 23. */
    HOUR_OF_DAY(ChronoField.HOUR_OF_DAY, 2),

    /** The minute of the hour, 0 to 59. */
    MINUTE_OF_HOUR(ChronoField.MINUTE_OF_HOUR, 2),

    /** The second of the minute, 0 to 59. */
    SECOND_OF_MINUTE(ChronoField.SECOND_OF_MINUTE, 2),

    /** The millisecond of the second, 0 to 999. */
    MILLI_OF_SECOND(ChronoField.MILLI_OF_SECOND, 3),

    /** The nanosecond of the second, 0 to 999 999 999. */
    NANO_OF_SECOND(ChronoField.NANO_OF_SECOND, 9),
}
