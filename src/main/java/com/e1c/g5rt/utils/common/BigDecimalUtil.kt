package com.e1c.g5rt.utils.common

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Helpers for decimal values.
 */
object BigDecimalUtil {
    /**
     * Returns [value] without trailing fractional zeros and with a scale of at least 0, so equal
     * numbers read from different columns have one form (1.500 and 1.5 give 1.5; 100 stays 100).
     */
    @JvmStatic
    fun normalize(value: BigDecimal): BigDecimal {
        // Zero of any scale, such as 0.00 or 0E+3, becomes plain 0 with scale 0.
        if (value.signum() == 0) return BigDecimal.ZERO
        val stripped = value.stripTrailingZeros()
        // Stripping 100 gives 1E+2 with scale -2; setScale(0) turns it back into 100.
        return if (stripped.scale() < 0) stripped.setScale(0) else stripped
    }

    /**
     * Rounds [value] half up to [scale] fractional digits; a value with fewer digits is left as is.
     */
    @JvmStatic
    fun round(value: BigDecimal, scale: Int): BigDecimal {
        // This never pads, so 1.5 rounded to scale 3 stays 1.5 and not 1.500.
        if (value.scale() <= scale) return value
        return value.setScale(scale, RoundingMode.HALF_UP)
    }
}
