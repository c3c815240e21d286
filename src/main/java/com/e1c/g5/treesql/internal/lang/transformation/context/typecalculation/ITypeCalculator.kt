package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * Computes the types of expressions.
 */
interface ITypeCalculator {
    /**
     * The types the value of [expression] can have, in [typeSystemContext].
     */
    fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression): TypeMirrorDomain
}
