package com.e1c.g5.datalayer.typemirrors

import java.util.EnumMap

/**
 * The primitive types of a type system, one per [PrimitiveTypeNature].
 */
class PrimitiveTypeMap {
    /**
     * Each PrimitiveTypeMap has its own mirror instances. Mirrors from different maps still
     * compare equal by nature.
     */
    private val mirrors: Map<PrimitiveTypeNature, PrimitiveTypeMirror> =
        EnumMap<PrimitiveTypeNature, PrimitiveTypeMirror>(PrimitiveTypeNature::class.java).apply {
            // Every nature gets a mirror, so getValue in get never fails. Repeated gets return the
            // same instance.
            PrimitiveTypeNature.entries.forEach { put(it, PrimitiveTypeMirror(it)) }
        }

    /**
     * The primitive type of the given nature.
     */
    operator fun get(nature: PrimitiveTypeNature): PrimitiveTypeMirror = mirrors.getValue(nature)

    /** The type of NULL. */
    val null_: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Null)

    /** The type of the undefined value. */
    val undefined: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Undefined)

    /** Strings. */
    val string: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.String)

    /** Decimal numbers. */
    val decimal: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Decimal)

    /** 32-bit integers. */
    val integer: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Integer)

    /** 64-bit integers. */
    val long: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Long)

    /** Byte strings. */
    val binary: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.Binary)

    /** Dates. */
    val localDate: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.LocalDate)

    /** Times of day. */
    val localTime: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.LocalTime)

    /** Dates with time. */
    val localDateTime: PrimitiveTypeMirror get() = get(PrimitiveTypeNature.LocalDateTime)
}
