package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeId
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence

/**
 * A type id stored as a number, in the [G5DbFieldEssence.TYPE_X] column.
 *
 * @property value the number
 */
data class G5NumberDbTypeId(val value: Int) : IDbTypeId {
    override fun getEssenceValue(essence: IDbFieldEssence): Any {
        // Any other essence throws IllegalArgumentException.
        require(essence == G5DbFieldEssence.TYPE_X) { "A number type id is stored only in TYPE_X, not in $essence" }
        return value
    }

    /**
     * The value is taken as it is; its range is checked only when the type is looked up.
     */
    companion object {
        /**
         * The id stored as [value] in a [G5DbFieldEssence.TYPE_X] column.
         */
        fun fromEssenceValue(value: Int): G5NumberDbTypeId = G5NumberDbTypeId(value)
    }
}
