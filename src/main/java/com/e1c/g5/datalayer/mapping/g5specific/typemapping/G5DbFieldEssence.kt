package com.e1c.g5.datalayer.mapping.g5specific.typemapping

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.types.G5DateTimeConstraints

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

    /** A point on the time line, stored as a date-time in UTC. */
    INSTANT(PrimitiveTypeNature.LocalDateTime, false, G5DateTimeConstraints.MIN_G5_DATETIME)
}
