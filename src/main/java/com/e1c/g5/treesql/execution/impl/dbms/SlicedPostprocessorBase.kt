package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.internal.lang.transformation.replaceWith
import com.e1c.g5.treesql.lang.functions.FirstNotNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.IsNullFunctionExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

/**
 * Base of the DBMS-specific sliced postprocessors: walks a sliced statement bottom-up and hands each
 * expression to the hook of its kind, whose result replaces it. Every hook returns its node
 * unchanged here; subclasses override the ones their DBMS needs. The walk also casts the columns of
 * UNION parts, the branches of CASE and the parameters of IsNull to their common type, and rewrites
 * IS DISTINCT FROM and FirstNotNull into forms every DBMS takes.
 *
 * @param tupleExpressionTransformerProvider builds the transformer that expands tuple
 * comparisons for one statement; null where the DBMS compares tuples itself
 * @param transformLikeToMatchedUsingMySqlSupport whether LIKE is handed to [processLikeExpression],
 * which may rewrite it into a regular expression match
 * @param useMultiDmfSourceToSqlSupport whether the parts an external source computes
 * ([ExternalExpression]) are rewritten for the DBMS as well; otherwise they are left as they are
 * @param groupingWorkaroundRequired whether GROUP BY items that read no field (constants,
 * parameters), which the DBMS refuses or takes for column numbers, are dropped
 * @param orderingNullsPositionWorkaroundRequired whether NULLs must be placed explicitly when
 * ordering, as the lowest values
 * @param tupleInFromList whether tuples may stand in the FROM list; the walk does not consult it,
 * since tuple comparisons are expanded there as anywhere else (a DMF source takes none)
 */
abstract class SlicedPostprocessorBase(
    private val tupleExpressionTransformerProvider: ((ISlicedPostprocessorDependencies) -> TupleExpressionTransformer)?,
    private val transformLikeToMatchedUsingMySqlSupport: Boolean,
    private val useMultiDmfSourceToSqlSupport: Boolean,
    private val groupingWorkaroundRequired: Boolean,
    private val orderingNullsPositionWorkaroundRequired: Boolean,
    private val tupleInFromList: Boolean,
) : IDbmsSpecificSlicedPostprocessor {

    override fun process(dependencies: ISlicedPostprocessorDependencies, statement: IQueryNode) {
        walk(dependencies, tupleExpressionTransformerProvider?.invoke(dependencies), statement)
    }

    /** Processes the children of [node], then [node] itself; returns what replaces [node]. */
    private fun walk(
        dependencies: ISlicedPostprocessorDependencies,
        tuples: TupleExpressionTransformer?,
        node: IQueryNode
    ): IQueryNode {
        if (node is ExternalExpression && !useMultiDmfSourceToSqlSupport) return node
        for (child in node.childNodes.toList()) {
            val result = walk(dependencies, tuples, child)
            if (result !== child) child.replaceWith(result, node)
        }
        return visit(dependencies, tuples, node)
    }

    /** Processes [node], whose children are processed already; returns what replaces it. */
    private fun visit(
        dependencies: ISlicedPostprocessorDependencies,
        tuples: TupleExpressionTransformer?,
        node: IQueryNode
    ): IQueryNode {
        when (node) {
            is SelectStatement -> {
                addCastToUnionSelectLists(dependencies, node)
                if (orderingNullsPositionWorkaroundRequired) placeNullsLowest(dependencies, node)
            }
            is UnionPart -> if (groupingWorkaroundRequired) node.groupBy.removeAll { item ->
                item.nodeSequence().none { it is DbFieldExpression || it is FieldExpression }
            }
            is CaseExpression -> addCastToCaseParts(dependencies, node)
            is IsNullFunctionExpression -> addCastToFunctionParameters(dependencies, node, true)
            is FirstNotNullFunctionExpression ->
                return visitCreated(dependencies, tuples, node, transformFirstNotNullToIsNull(node))
            is IsDistinctFromExpression ->
                return visitCreated(dependencies, tuples, node, transformIsDistinctFrom(dependencies, node))
        }
        if (node !is IExpression) return node
        val expanded = tuples?.transform(node) ?: node
        if (expanded is LikeExpression && !transformLikeToMatchedUsingMySqlSupport) return expanded
        return processExpression(dependencies, expanded)
    }

    /**
     * Visits, bottom-up, the function calls, comparisons and CASEs of [result] that a rewrite of [original] created;
     * returns what replaces [result].
     */
    private fun visitCreated(
        dependencies: ISlicedPostprocessorDependencies,
        tuples: TupleExpressionTransformer?,
        original: IQueryNode,
        result: IQueryNode
    ): IQueryNode {
        val kept = original.nodeSequence().toSet()
        var root = result
        val rewritten = result.nodeSequence().filter {
            it !in kept && (it is IsNullFunctionExpression || it is CompareExpression || it is CaseExpression)
        }
        for (created in rewritten.toList().asReversed()) {
            val parent = created.parent
            val replacement = visit(dependencies, tuples, created)
            if (replacement === created) continue
            if (parent == null) root = replacement else created.replaceWith(replacement, parent)
        }
        return root
    }

    /**
     * Orders NULLs as the lowest values: each nullable ORDER BY item of a single select without DISTINCT gets an item
     * before it that orders NULLs apart in the same direction.
     */
    private fun placeNullsLowest(dependencies: ISlicedPostprocessorDependencies, select: SelectStatement) {
        if (select.unionParts.size != 1 || select.unionParts[0].distinct) return
        for (index in select.orderBy.indices.reversed()) {
            val item = select.orderBy[index]
            if (item.expression.nodeSequence().any { it is ColumnAliasExpression || it is ColumnNumberExpression } ||
                !dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, item.expression).isNullable
            ) continue
            val isNull = CaseExpression.Alternative(IsNullExpression(item.expression.deepCopy()), ConstantExpression.number(0))
            select.orderBy.add(index, ExpressionWithDirection(CaseExpression(null, listOf(isNull), ConstantExpression.number(1)), item.direction))
        }
    }

    /**
     * Returns what replaces [expression]: the result of the hook of its kind, or the expression
     * itself when no hook applies.
     */
    open fun processExpression(dependencies: ISlicedPostprocessorDependencies, expression: IExpression): IExpression =
        when (expression) {
            is ArithmeticExpression -> processArithmeticExpression(dependencies, expression)
            is UnaryAggregateExpression -> processAggregate(dependencies, expression)
            is LikeExpression -> processLikeExpression(dependencies, expression)
            is CastExpression -> processCastExpression(dependencies, expression)
            is ConcatenationExpression -> processConcatenationExpression(dependencies, expression)
            is DbPackExpression -> processDbPackExpression(dependencies, expression)
            is DbExtractExpression -> processDbExtractExpression(dependencies, expression)
            is DbGuardedValueExpression -> processDbGuardedValueExpression(dependencies, expression)
            is FunctionExpression -> processFunctionExpression(dependencies, expression)
            else -> expression
        }

    /** Arithmetic: where the DBMS's result precision differs from the type system's. */
    open fun processArithmeticExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: ArithmeticExpression
    ): IExpression = expression

    /** Aggregates: where the DBMS's result precision differs from the type system's. */
    open fun processAggregate(
        dependencies: ISlicedPostprocessorDependencies,
        expression: UnaryAggregateExpression
    ): IExpression = expression

    /** Function calls the DBMS spells or computes differently. */
    open fun processFunctionExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: FunctionExpression
    ): IExpression = expression

    /** LIKE, where the DBMS's own LIKE does not fit. */
    open fun processLikeExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: LikeExpression
    ): IExpression = node

    /** Casts, where the DBMS does not cut values to the target length itself. */
    open fun processCastExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: CastExpression
    ): IExpression = expression

    /** String concatenation, where its result type must be given explicitly. */
    open fun processConcatenationExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: ConcatenationExpression
    ): IExpression = expression

    /** Packing of several values into one column. */
    open fun processDbPackExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: DbPackExpression
    ): IExpression = node

    /** Extraction of one value from a packed column. */
    open fun processDbExtractExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: DbExtractExpression
    ): IExpression = node

    /** Guarded values, where the DBMS needs the value's type made explicit. */
    open fun processDbGuardedValueExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: DbGuardedValueExpression
    ): IExpression = expression
}
