package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature

/**
 * The role of one DB column among the columns that store a value: the value's type id, or the
 * value itself in the form of one primitive type.
 */
interface IDbFieldEssence {
    /**
     * The nature of the values held in a column of this essence.
     */
    val valueNature: PrimitiveTypeNature

    /**
     * Whether columns of this essence hold (a part of) the type id of the stored value.
     */
    val isTypeIdPart: Boolean

    /**
     * The value a column of this essence holds when the stored value does not use it (e.g. the
     * string column of a composite field holding a number).
     */
    val hollowValue: Any

    /**
     * This essence in the given [slot].
     */
    fun forSlot(slot: Int): SlotEssence = SlotEssence(slot, this)
}
