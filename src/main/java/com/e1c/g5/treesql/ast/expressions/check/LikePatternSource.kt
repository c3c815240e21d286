package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Where the fragments of a LIKE pattern come from, once the processor has looked at the pattern.
 */
sealed class LikePatternSource {
    /**
     * The pattern is the value of the parameter [name], known only when the statement runs.
     */
    data class DerivativeParameter(val name: ShortName) : LikePatternSource()

    /**
     * The pattern is known: its [fragments], in order.
     */
    data class Inline(val fragments: List<LikePatternFragment>) : LikePatternSource()

    /**
     * The pattern is computed by the external expression [expression].
     */
    data class ExternalExpression(val expression: IExpression) : LikePatternSource()
}
