/*
 * Validates a bound statement by walking every node of its subtree as nodeSequence yields them,
 * typing each expression through the shared type calculator and then checking its operand types by
 * kind. The first failure is thrown as a validation exception at the offending node, which ends
 * the walk. A facility flag can turn off the comparison checks, those of tuple IN lists included,
 * but not the arithmetic, LIKE and logical ones.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.createValidationException

/**
 * Checks the types of the expressions of a bound statement: compared values of compatible types, numbers in
 * arithmetic, strings in LIKE and booleans in logical operations.
 */
class AstValidator(private val context: TreeSqlDomainFacility.Context) : IAstValidator {
    override fun validate(node: IQueryNode) {
        for (e in node.nodeSequence()) {
            // Column alias and column number references are skipped: the type calculator has no
            // case for them and would throw.
            if (e !is IExpression || e is ColumnAliasExpression || e is ColumnNumberExpression) continue
            // The type is computed even for kinds with no check, so an unbound field or
            // unsupported expression fails here, and the result stays cached for later stages.
            type(e)
            // An IN list is compared only when a tuple takes part; a list of scalars is not
            // checked.
            when (e) {
                is CompareExpression -> if (!context.facility.disableTypeValidationOnCompare) compare(e, e.first, e.second)
                is InListExpression -> if (!context.facility.disableTypeValidationOnCompare &&
                    (e.check is TupleExpression || e.list.any { it is TupleExpression })) e.list.forEach { compare(e, e.check, it) }
                is ArithmeticExpression -> expect(e, listOf(e.first, e.second), NUMBERS)
                is LikeExpression -> expect(e, listOf(e.check, e.pattern), setOf(PrimitiveTypeNature.String))
                is LogicalMultiExpression -> expect(e, e.operands, setOf(PrimitiveTypeNature.Boolean))
                is LogicalNotExpression -> expect(e, listOf(e.operand), setOf(PrimitiveTypeNature.Boolean))
                else -> {}
            }
        }
    }

    /** Checks that [first] and [second], or each pair of components of two tuples of one size, are of compatible types. */
    private fun compare(node: IExpression, first: IExpression, second: IExpression) {
        // Tuples of one size are compared component by component: (a, b) = (c, d) checks a with c
        // and b with d.
        if (first is TupleExpression && second is TupleExpression && first.items.size == second.items.size) {
            return first.items.indices.forEach { compare(node, first.items[it], second.items[it]) }
        }
        // NULL and undefined are dropped, so an operand that can only be NULL leaves an empty list
        // and matches anything.
        val (a, b) = listOf(type(first), type(second)).map { d -> d.types.filter { !it.isSpecialType } }
        // A tuple against a non-tuple or a tuple of another size fails outright; otherwise the
        // check fails only when both sides have regular types and no pair is compatible: {String}
        // against {Decimal} fails, while {String, Decimal} against {Integer} passes.
        if (first is TupleExpression || second is TupleExpression || a.isNotEmpty() && b.isNotEmpty() && a.none { x -> b.any { compatible(x, it) } }) {
            throw createValidationException(node, messages.incompatible_types(type(first).toString(), type(second).toString()))
        }
    }

    /**
     * Types are computed in the main type system context and come from the calculator's cache when
     * already known.
     */
    private fun type(e: IExpression): TypeMirrorDomain =
        context.typeCalculator.getExpressionType(context.mainTypeSystemContext, e)

    /**
     * Every regular type of each operand must be a primitive of one of the natures; a reference
     * type fails, while a NULL-only or empty domain passes.
     */
    private fun expect(node: IExpression, operands: List<IExpression>, natures: Set<PrimitiveTypeNature>) {
        for (operand in operands) {
            val domain = type(operand)
            // The message names only the first nature of the set, Decimal for NUMBERS, since setOf
            // keeps insertion order.
            if (domain.types.any { !it.isSpecialType && (it as? PrimitiveTypeMirror)?.nature !in natures }) {
                throw createValidationException(node, messages.wrong_operand_type(natures.first().name, domain.toString()))
            }
        }
    }

    /**
     * Types match when equal or when both are numeric, so an Integer compares with a Decimal.
     */
    private fun compatible(a: TypeMirror, b: TypeMirror): Boolean =
        a == b || a is PrimitiveTypeMirror && b is PrimitiveTypeMirror && a.nature in NUMBERS && b.nature in NUMBERS

    private companion object {
        val NUMBERS = setOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Integer, PrimitiveTypeNature.Long)
    }
}
