/*
 * Splits a Duration into whole seconds and nanoseconds on the way to the DB and rebuilds both
 * parts from one BigDecimal on the way back.
 */
package com.e1c.g5.datalayer.mapping.g5specific.typemapping

import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverter
import org.threeten.bp.Duration
import java.math.BigDecimal

/**
 * Durations are stored as decimal numbers of seconds (with up to 9 fractional digits).
 */
object G5DurationValueDbConverter : IValueDbConverter<Duration> {
    /**
     * For example, 1.5 s gives 1 + 0.500000000 = 1.500000000, which is stripped to 1.5.
     */
    override fun convertToDb(value: Duration): BigDecimal =
        BigDecimal.valueOf(value.seconds).add(BigDecimal.valueOf(value.nano.toLong(), 9)).stripTrailingZeros()

    override fun convertFromDb(dbValue: Any): Duration {
        // Rounds to whole nanoseconds first; a value that is not a BigDecimal throws
        // ClassCastException.
        val seconds = (dbValue as BigDecimal).setScale(9, java.math.RoundingMode.HALF_UP)
        // FLOOR keeps the nanosecond part non-negative: -1.5 gives a whole part of -2 and
        // 500000000 nanoseconds.
        val whole = seconds.setScale(0, java.math.RoundingMode.FLOOR)
        return Duration.ofSeconds(whole.longValueExact(), seconds.subtract(whole).movePointRight(9).longValueExact())
    }
}
