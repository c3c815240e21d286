package com.e1c.g5.datalayer.mapping

/**
 * The id by which a type is stored in the type id columns of the DB.
 */
interface IDbTypeId {
    /**
     * The value stored for this id in a type id column of the given [essence].
     */
    fun getEssenceValue(essence: IDbFieldEssence): Any
}
