package com.e1c.g5.datalayer.mapping.g5specific.typemapping

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5rt.bytes.ByteString
import org.threeten.bp.LocalTime
import java.math.BigDecimal

/**
 * The essences of the columns in the platform's DB layout.
 */
enum class G5DbFieldEssence(
    override val valueNature: PrimitiveTypeNature,
    override val isTypeIdPart: Boolean,
    override val hollowValue: Any
) : IDbFieldEssence {
    /** The type id of the value as a string ([com.e1c.g5.datalayer.mapping.g5specific.G5StringDbTypeId]). */
    TYPE(PrimitiveTypeNature.String, true, ""),

    /** The type id of the value as a number ([com.e1c.g5.datalayer.mapping.g5specific.G5NumberDbTypeId]). */
    TYPE_X(PrimitiveTypeNature.Integer, true, 0),

    /** Booleans. */
    BOOLEAN(PrimitiveTypeNature.Boolean, false, false),

    /** Numbers of every kind (decimals, integers, durations). */
    NUMBER(PrimitiveTypeNature.Decimal, false, BigDecimal.ZERO),

    /** Strings, and types as values (by their string type id). */
    STRING(PrimitiveTypeNature.String, false, ""),

    /** Byte strings and UUIDs (as their 16 bytes). */
    BINARY(PrimitiveTypeNature.Binary, false, ByteString.wrap(ByteArray(0))),

    /** Dates. */
    DATE(PrimitiveTypeNature.LocalDate, false, G5DateTimeConstraints.MIN_G5_DATETIME.toLocalDate()),

    /** Times of day. */
    TIME(PrimitiveTypeNature.LocalTime, false, LocalTime.MIDNIGHT),

    /** Dates with time. */
    DATE_TIME(PrimitiveTypeNature.LocalDateTime, false, G5DateTimeConstraints.MIN_G5_DATETIME),

    /** A point on the time line, stored as a date-time in UTC. */
    INSTANT(PrimitiveTypeNature.LocalDateTime, false, G5DateTimeConstraints.MIN_G5_DATETIME)
}
