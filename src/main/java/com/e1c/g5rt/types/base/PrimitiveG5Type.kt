package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.IG5Type

/**
 * The primitive runtime types (NULL is [NullG5Type]); each is named as the primitive type nature
 * that mirrors it. Strings, decimals and byte strings take their qualifiers in a type domain.
 */
enum class PrimitiveG5Type : IG5Type {
    /**
     * Each constant is named like the primitive type nature that mirrors it, so renaming one
     * breaks that name match.
     */
    Undefined, Boolean, String, Decimal, Integer, Long, Binary, LocalDate, LocalTime, LocalDateTime, Instant,
    Duration, Uuid, Type
}
