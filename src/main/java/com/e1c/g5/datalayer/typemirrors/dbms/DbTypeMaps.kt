package com.e1c.g5.datalayer.typemirrors.dbms

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap

/**
 * The primitive types of the DBMS type system: the types of the values in DB columns.
 */
@JvmField
val DB_TYPE_MAP: PrimitiveTypeMap = PrimitiveTypeMap()
