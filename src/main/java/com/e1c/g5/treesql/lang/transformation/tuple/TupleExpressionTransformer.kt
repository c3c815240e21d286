package com.e1c.g5.treesql.lang.transformation.tuple

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ParameterSlice
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * Rewrites comparisons of tuples (and of values sliced into several columns) into comparisons of their components.
 */
class TupleExpressionTransformer(
    private val typeCalculator: ITypeCalculator,
    private val slicedParameters: Map<ShortName, ParameterSlice>,
    /** Whether comparisons of two tuples are left to the DBMS as row values; tuples in IN lists are expanded all the same. */
    private val keepRowComparisons: Boolean = false,
    /** Applied to each parameter that a component comparison compares; `null` leaves them as they are. */
    private val parameterTypeProcessor: ((IExpression) -> IExpression)? = null,
    /** Applied to each component comparison the rewrite creates; `null` leaves them as they are. */
    private val transformer: ((IExpression) -> IExpression)? = null
) {
    /**
     * Returns [expression] with its tuple comparisons rewritten: `(a, b) = (c, d)` as `a = c AND b = d`, `<` and the
     * like in the order of the components, `(a, b) IN ((c, d), ...)` as the OR of the equalities. Only [expression]
     * itself is rewritten, not the expressions below it.
     */
    fun transform(expression: IExpression): IExpression {
        // With keepRowComparisons set, a comparison is never rewritten here; the IN branch below
        // does not apply to it.
        if (expression is CompareExpression && !keepRowComparisons) {
            // Both sides must be tuples, or the comparison is returned unchanged.
            val first = expression.first as? TupleExpression ?: return expression
            val second = expression.second as? TupleExpression ?: return expression
            // The items are detached from the old tuples so that the new comparisons can take them
            // as children.
            return compare(expression.operator, first.items.map { it.withoutParent() }, second.items.map { it.withoutParent() })
        }
        if (expression is InListExpression) {
            val check = expression.check as? TupleExpression ?: return expression
            // A single row that is not a tuple leaves the whole IN unchanged: (a, b) IN ((1, 2),
            // &p) stays as it is.
            if (expression.list.any { it !is TupleExpression }) return expression
            // The checked items appear once for each row, so each row gets deep copies; the row
            // items are used once and only detached.
            val rows = expression.list.map { row ->
                compare(CompareOperator.EQ, check.items.map { it.deepCopy() }, (row as TupleExpression).items.map { it.withoutParent() })
            }
            val found = join(LogicalOperator.OR, rows)
            // NOT IN becomes NOT over the OR of the row equalities.
            return if (expression.not) LogicalNotExpression(found) else found
        }
        return expression
    }

    private fun compare(operator: CompareOperator, first: List<IExpression>, second: List<IExpression>): IExpression {
        // Tuples of different sizes throw IllegalStateException instead of being compared.
        check(first.size == second.size) { "Tuples of ${first.size} and ${second.size} components are compared" }
        // One component needs no AND or OR; this is also where the recursion for ordering
        // comparisons ends.
        if (first.size == 1) return component(operator, first[0], second[0])
        return when (operator) {
            CompareOperator.EQ -> join(LogicalOperator.AND, first.indices.map { component(operator, first[it], second[it]) })
            // Tuples differ when any one component differs.
            CompareOperator.NOT_EQ -> join(LogicalOperator.OR, first.indices.map { component(operator, first[it], second[it]) })
            else -> {
                // (a, b) < (c, d): a < c OR (a = c AND (b, ...) < (d, ...))
                val strict = if (operator == CompareOperator.LESS || operator == CompareOperator.LESS_OR_EQ) CompareOperator.LESS
                else CompareOperator.GREATER
                // Only the last component keeps the original operator, so (a, b) <= (c, d) becomes
                // a < c OR (a = c AND b <= d).
                val rest = compare(operator, first.drop(1), second.drop(1))
                // The first components are used twice, so the equality takes deep copies and the
                // strict comparison takes the originals.
                val equal = component(CompareOperator.EQ, first[0].deepCopy(), second[0].deepCopy())
                join(LogicalOperator.OR, listOf(component(strict, first[0], second[0]), join(LogicalOperator.AND, listOf(equal, rest))))
            }
        }
    }

    private fun component(operator: CompareOperator, first: IExpression, second: IExpression): IExpression {
        val comparison = CompareExpression(operator, parameter(first), parameter(second), true)
        // The transformer result replaces the comparison; the elvis only covers a missing
        // transformer.
        return transformer?.invoke(comparison) ?: comparison
    }

    /**
     * Only parameter expressions reach parameterTypeProcessor; every other component passes
     * through untouched.
     */
    private fun parameter(expression: IExpression): IExpression =
        if (expression is ParameterExpression) parameterTypeProcessor?.invoke(expression) ?: expression else expression

    /**
     * A single operand is returned as it is, so no one-item AND or OR is ever built.
     */
    private fun join(operator: LogicalOperator, operands: List<IExpression>): IExpression =
        operands.singleOrNull() ?: LogicalMultiExpression(operator, operands)
}
