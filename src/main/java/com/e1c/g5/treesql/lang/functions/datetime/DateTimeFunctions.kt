package com.e1c.g5.treesql.lang.functions.datetime

import com._1c.dmf.source.SourceInvalidTimeZoneException
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoField
import org.threeten.bp.temporal.ChronoUnit
import java.math.BigDecimal

/** The parts DateTimePartChange changes (its second argument, a string constant), by name. */
val dateTimeParts = mapOf(
    "YEAR" to ChronoField.YEAR, "MONTH" to ChronoField.MONTH_OF_YEAR, "DAY" to ChronoField.DAY_OF_MONTH,
    "HOUR" to ChronoField.HOUR_OF_DAY, "MINUTE" to ChronoField.MINUTE_OF_HOUR, "SECOND" to ChronoField.SECOND_OF_MINUTE
)

/** The periods of DateTimePeriodStart and DateTimePeriodEnd (their second argument, a string constant). */
val dateTimePeriods = dateTimeParts.keys + setOf("QUARTER", "WEEK")

/**
 * The value of the date-time function named [name] of the argument values [args], NULL where one is NULL, as the DMF
 * source route computes it: DateTime(year, month, day[, hour, minute, second[, nano]]), DayOfWeek(date) (1 for
 * Monday), DateTimePeriodStart(date, period), DateTimePeriodEnd(date, period) (the last second of the period),
 * DateTimePartChange(date, part, value), DateTimeToInstant(dateTime, zone), InstantToDateTime(instant, zone) (instants
 * in their DB form: date-times in UTC).
 */
fun evaluateDateTimeFunction(name: String, args: List<Any?>): Any? {
    // Any NULL argument returns NULL before any argument is read.
    if (null in args) return null
    // A LocalDate is widened to midnight, so every branch works on a LocalDateTime. The final line
    // narrows the result back.
    val t = (args[0] as? LocalDate)?.atStartOfDay() ?: args[0] as? LocalDateTime
    // The unit is uppercased, so "month" matches MONTH. A missing second argument becomes "NULL".
    val unit = args.getOrNull(1).toString().uppercase()
    // start() is a local function, so an unknown unit fails only in the branches that call it.
    // QUARTER maps month 8 to (8-1)/3*3+1 = 7. WEEK steps back to Monday, whose value is 1. Any
    // other unknown unit makes getValue throw.
    fun start(): LocalDateTime = when (unit) {
        "YEAR" -> t!!.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS)
        "QUARTER" -> t!!.withMonth((t.monthValue - 1) / 3 * 3 + 1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
        "MONTH" -> t!!.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
        "WEEK" -> t!!.minusDays(t.dayOfWeek.value - 1L).truncatedTo(ChronoUnit.DAYS)
        else -> t!!.truncatedTo(dateTimeParts.getValue(unit).baseUnit)
    }
    // DateTime fills missing arguments with 0 and drops fractions through toInt. LocalDateTime.of
    // throws on out-of-range values. PeriodEnd adds one period and subtracts one second, with
    // QUARTER handled as 3 months because no QUARTERS unit exists. PartChange adds the difference
    // between the new and current value, so HOUR 5 to 9 adds 4 hours. Day 31 in a 30-day month
    // rolls into the next month. Every other name is treated as a zone conversion.
    val result: Any = when (name) {
        "DateTime" -> List(7) { (args.getOrNull(it) as Number?)?.toInt() ?: 0 }.let { LocalDateTime.of(it[0], it[1], it[2], it[3], it[4], it[5], it[6]) }
        "DayOfWeek" -> BigDecimal.valueOf(t!!.dayOfWeek.value.toLong())
        "DateTimePeriodStart" -> start()
        "DateTimePeriodEnd" -> (if (unit == "QUARTER") start().plusMonths(3) else start().plus(1, ChronoUnit.valueOf(unit + "S"))).minusSeconds(1)
        "DateTimePartChange" -> dateTimeParts.getValue(unit).let { t!!.plus((args[2] as Number).toLong() - t.getLong(it), it.baseUnit) }
        else -> runCatching { ZoneId.of(args[1].toString()) }.getOrElse { throw SourceInvalidTimeZoneException("Unknown time zone ${args[1]}", it) }
            .let { zone -> if (name == "DateTimeToInstant") t!!.atZone(zone).withZoneSameInstant(ZoneOffset.UTC) else t!!.atZone(ZoneOffset.UTC).withZoneSameInstant(zone) }
            .toLocalDateTime()
    }
    // A date argument gives a date result, with the time dropped, and DayOfWeek stays a
    // BigDecimal.
    return if (args[0] is LocalDate && result is LocalDateTime) result.toLocalDate() else result
}
