package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * Maps types to the ids they are stored by in the DB, and back.
 */
interface IDbTypeRegistry {
    /**
     * The DB id of [type].
     */
    fun getDbTypeId(type: TypeMirror): IDbTypeId

    /**
     * The type stored by the DB [id].
     */
    fun getType(id: IDbTypeId): TypeMirror
}
