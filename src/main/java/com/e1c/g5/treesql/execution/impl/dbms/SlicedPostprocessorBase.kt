package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

/**
 * Base of the DBMS-specific sliced postprocessors: walks a sliced statement and hands each
 * expression to the hook of its kind, whose result replaces it. Every hook returns its node
 * unchanged here; subclasses override the ones their DBMS needs.
 *
 * @param tupleExpressionTransformerProvider builds the transformer that expands tuple
 * comparisons for one statement; null where the DBMS compares tuples itself
 * @param transformLikeToMatchedUsingMySqlSupport whether LIKE is rewritten into a regular
 * expression match
 * @param useMultiDmfSourceToSqlSupport whether one statement may join several DMF sources in SQL
 * @param groupingWorkaroundRequired whether grouping by expressions needs the workaround
 * @param orderingNullsPositionWorkaroundRequired whether NULLs must be placed explicitly when
 * ordering
 * @param tupleInFromList whether tuples may stand in the FROM list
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
        TODO("issue 6: walk the sliced statement bottom-up through processExpression, expand tuples, cast union columns and CASE parts, and apply the flags' workarounds")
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
