package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * A predicate that is true where [predicate] is true and false otherwise (never NULL); negated when [negate] is set,
 * so that a NULL [predicate] then gives true. [predicate] (which must have no parent) becomes part of the result.
 *
 * A predicate that cannot be NULL is kept as it is (under NOT when negated); any other is compared in the form
 * `CASE WHEN predicate THEN 1 ELSE 0 END = 1` (`= 0` when negated), which every DBMS evaluates.
 */
fun notNullablePredicate(
    typeCalculator: ITypeCalculator,
    typeSystemContext: ITypeSystemContext,
    predicate: IExpression,
    negate: Boolean
): IExpression {
    // A predicate that is never NULL is already two-valued, so no CASE is added.
    if (!typeCalculator.getExpressionType(typeSystemContext, predicate).isNullable) {
        return if (negate) LogicalNotExpression(predicate) else predicate
    }
    // A NULL predicate is not true, so it takes the ELSE branch: NULL and false both give 0.
    val asNumber = CaseExpression(
        null,
        listOf(CaseExpression.Alternative(predicate, ConstantExpression.number(1))),
        ConstantExpression.number(0)
    )
    // When negated, the comparison is with 0, so a NULL or false predicate gives true.
    return CompareExpression(CompareOperator.EQ, asNumber, ConstantExpression.number(if (negate) 0 else 1), true)
}
