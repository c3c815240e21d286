package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * A part of a statement that is computed by an external source and used by the main query.
 */
sealed class ExternalSubExpression {
    /**
     * The part is given as DB-level expressions: for each slot, one expression per essence.
     */
    data class Sliced(
        val expressionsInEssences: List<Map<IDbFieldEssence, IExpression>?>
    ) : ExternalSubExpression()

    /**
     * The part is given as a whole value expression.
     */
    data class Value(
        val expression: IExpression
    ) : ExternalSubExpression()
}
