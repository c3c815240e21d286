package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap

/**
 * The type system in which the types of expressions are computed.
 */
interface ITypeSystemContext {
    /** The primitive types of the type system. */
    val typeMap: PrimitiveTypeMap
}
