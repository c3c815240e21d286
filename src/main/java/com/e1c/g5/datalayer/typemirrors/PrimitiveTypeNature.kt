package com.e1c.g5.datalayer.typemirrors

/**
 * The kind of a primitive type: what its values are and how they are stored.
 */
enum class PrimitiveTypeNature {
    /** The type of the single NULL value. */
    Null,

    /** The type of the undefined value. */
    Undefined,

    /** Booleans. */
    Boolean,

    /** Strings, described by a [StringTypeDescriptor]. */
    String,

    /** Decimal numbers, described by a [DecimalTypeDescriptor]. */
    Decimal,

    /** 32-bit integers. */
    Integer,

    /** 64-bit integers. */
    Long,

    /** Byte strings, described by a [BinaryTypeDescriptor]. */
    Binary,

    /** Dates without time. */
    LocalDate,

    /** Times of day. */
    LocalTime,

    /** Dates with time, without a time zone. */
    LocalDateTime,

    /** Points on the time line. */
    Instant,

    /** Time amounts. */
    Duration,

    /** UUIDs. */
    Uuid,

    /** Types themselves, as values. */
    Type,

    /** Reference ids of the 1C:Enterprise 8 platform. */
    V8ReferenceId
}
