package com.e1c.g5.datalayer.types

import org.threeten.bp.LocalDateTime

/**
 * Limits of the date-time values of the platform.
 */
object G5DateTimeConstraints {
    /**
     * The least date-time value, 0001-01-01T00:00; also the origin of date-times stored as seconds.
     */
    @JvmField
    val MIN_G5_DATETIME: LocalDateTime = LocalDateTime.of(1, 1, 1, 0, 0)
}
