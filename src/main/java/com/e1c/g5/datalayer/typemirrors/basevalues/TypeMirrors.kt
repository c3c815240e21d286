package com.e1c.g5.datalayer.typemirrors.basevalues

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5rt.bytes.ByteString
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.math.BigDecimal
import java.util.UUID

/**
 * The type of this base value in the type system of [typeMap]: `null` is of the NULL type, a
 * [StructuralValue] of its structure type, a [TypeMirror] of the Type type, any other value of the
 * primitive type for its class. Throws [IllegalArgumentException] for a value of no known type.
 */
fun Any?.getTypeMirror(typeMap: PrimitiveTypeMap): TypeMirror = when (this) {
    // Checked first, so the branches below never see null.
    null -> typeMap.null_
    // Matched by identity with the single object. Other number classes, such as Short, Double or
    // BigInteger, reach else and throw.
    BaseUndefinedValue -> typeMap.undefined
    is StructuralValue -> type
    is String -> typeMap.string
    is BigDecimal -> typeMap.decimal
    is Int -> typeMap.integer
    is Long -> typeMap.long
    is Boolean -> typeMap[PrimitiveTypeNature.Boolean]
    is ByteString -> typeMap.binary
    is LocalDate -> typeMap.localDate
    is LocalTime -> typeMap.localTime
    is LocalDateTime -> typeMap.localDateTime
    is Instant -> typeMap[PrimitiveTypeNature.Instant]
    is Duration -> typeMap[PrimitiveTypeNature.Duration]
    is UUID -> typeMap[PrimitiveTypeNature.Uuid]
    is TypeMirror -> typeMap[PrimitiveTypeNature.Type]
    else -> throw IllegalArgumentException("Not a base value: ${this::class.java.name}")
}

/**
 * The type of the base [value] in the type system of [typeMap]; see [Any.getTypeMirror].
 */
fun getTypeMirror(typeMap: PrimitiveTypeMap, value: Any?): TypeMirror = value.getTypeMirror(typeMap)
