/*
 * Deduces each ordinary parameter's types from the node directly above it. A comparison or IS
 * DISTINCT FROM gives the other operand's type. BETWEEN and IN give the types of the other side.
 * Arithmetic and sign give decimal, LIKE and concatenation give string, and logical operators give
 * boolean. The types from every use of one name are merged into a single DeducedTypes per
 * parameter, with types supplied by the type calculator in the given type system context.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.*
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Finds the types of the parameters of a statement from the places they are used in.
 */
class ParameterTypeDeducer(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val functionRegistry: IFunctionRegistry,
    private val viewProvider: IViewProvider,
    private val typeCalculator: ITypeCalculator,
    private val typeSystemContext: ITypeSystemContext
) {
    /**
     * Returns, for each parameter used in the (transformed and validated) statement [node], the
     * types it is used with.
     */
    fun deduceParameterTypes(node: IQueryNode): Map<ShortName, DeducedTypes<out Set<TypeMirror>>> {
        val map = typeSystemContext.typeMap
        fun type(e: IExpression) = typeCalculator.getExpressionType(typeSystemContext, e).types
        val result = LinkedHashMap<ShortName, DeducedTypes<MutableSet<TypeMirror>>>()
        // Derivative and outer parameters get no entry; each occurrence of any other parameter is
        // visited in tree order.
        for (p in node.nodeSequence().filterIsInstance<ParameterExpression>().filter { !it.derivative && !it.outer }) {
            // The first occurrence creates the entry, so a parameter used only in unlisted
            // positions still maps to an empty set.
            val deduced = result.getOrPut(p.name) { DeducedTypes(LinkedHashSet()) }
            // Identity (===) decides which side the parameter is on. For example, in x BETWEEN &a
            // AND 10, &a is a bound and gets the type of x, while &a BETWEEN 1 AND y gets the
            // types of 1 and y together.
            val types = when (val parent = p.parent) {
                is CompareExpression -> type(if (parent.first === p) parent.second else parent.first)
                is IsDistinctFromExpression -> type(if (parent.first === p) parent.second else parent.first)
                is BetweenExpression -> if (parent.check === p) type(parent.from) + type(parent.to) else type(parent.check)
                is InListExpression -> if (parent.check === p) parent.list.flatMap { type(it) } else {
                    // Only a one-element list marks list use: x IN (&p) lets &p hold several
                    // values, while x IN (&p, &q) does not set the flag.
                    if (parent.list.size == 1) deduced.isList = true
                    type(parent.check)
                }
                is ArithmeticExpression, is UnarySignExpression -> listOf(map.decimal)
                is LikeExpression, is ConcatenationExpression -> listOf(map.string)
                is LogicalMultiExpression, is LogicalNotExpression -> listOf(map[PrimitiveTypeNature.Boolean])
                else -> emptyList()
            }
            // Types for which isSpecialType is true are dropped, and filterTo adds into the shared
            // set, so a type found by several uses appears once.
            types.filterTo(deduced.types) { !it.isSpecialType }
        }
        // The LinkedHashMap keeps parameters in order of first occurrence.
        return result
    }
}
