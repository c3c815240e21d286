package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.mapping.IDbFieldEssence

/**
 * How values of a primitive type are stored: in the column of the given [essence].
 */
data class TypeMapping(val essence: IDbFieldEssence)
