package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * What a [TreeSqlFunction] needs to compute the type of its result.
 */
interface IFunctionTypeComputationDependencies {
    /** Computes the types of the arguments. */
    val typeCalculator: ITypeCalculator

    /** The type system the types are computed in. */
    val typeSystemContext: ITypeSystemContext

    /** The primitive types of [typeSystemContext]. */
    val typeMap: PrimitiveTypeMap
        get() = typeSystemContext.typeMap
}
