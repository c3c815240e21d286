package com.e1c.g5.datalayer.mapping

/**
 * One DB column of a value: the [essence] in the given [slot]. Slot 0 holds the value itself;
 * further slots hold the fields of structure values.
 */
data class SlotEssence(val slot: Int, val essence: IDbFieldEssence) {
    init {
        // A negative slot throws IllegalArgumentException.
        require(slot >= 0)
    }
}
