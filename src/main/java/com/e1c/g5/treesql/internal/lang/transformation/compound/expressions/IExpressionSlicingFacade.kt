package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression

/**
 * Access to the slicing of the statement being processed, for rewrites made after slicing.
 */
interface IExpressionSlicingFacade {
    /**
     * Registers the slice of [derivativeParameter] stored in the essence [dbTypeName] of its slot
     * [sliceMatchIndex], and returns the name of the sliced parameter.
     */
    fun getSlicedParameterName(
        derivativeParameter: ParameterExpression,
        sliceMatchIndex: Int,
        dbTypeName: IDbFieldEssence
    ): ShortName
}
