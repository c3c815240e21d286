package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeId
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence

/**
 * A type id stored as a string, in the [G5DbFieldEssence.TYPE] column.
 *
 * @property value the string
 */
data class G5StringDbTypeId(val value: String) : IDbTypeId {
    override fun getEssenceValue(essence: IDbFieldEssence): Any {
        // Any other essence throws IllegalArgumentException.
        require(essence == G5DbFieldEssence.TYPE) { "A string type id is stored only in TYPE, not in $essence" }
        return value
    }
}
