package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbTypeId
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * The registry of the type ids stored in the type columns of G5 values.
 */
object G5DbTypeRegistry : IDbTypeRegistry {
    override fun getDbTypeId(type: TypeMirror): IDbTypeId = TODO("issue 5: type ids of the G5 types")

    override fun getType(id: IDbTypeId): TypeMirror = TODO("issue 5: type ids of the G5 types")
}
