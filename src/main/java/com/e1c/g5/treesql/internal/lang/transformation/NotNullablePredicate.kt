package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * A predicate that is true where [predicate] is true and false otherwise (never NULL); negated when [negate] is set,
 * so that a NULL [predicate] then gives true.
 */
fun notNullablePredicate(
    typeCalculator: ITypeCalculator,
    typeSystemContext: ITypeSystemContext,
    predicate: IExpression,
    negate: Boolean
): IExpression {
    TODO("issue 6: not nullable form of a predicate")
}
