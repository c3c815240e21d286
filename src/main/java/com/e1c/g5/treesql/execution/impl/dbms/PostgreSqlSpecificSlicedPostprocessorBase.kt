/*
 * Rewrites query AST nodes into PostgreSQL-specific forms during sliced postprocessing. Arithmetic
 * results and SUM/AVG aggregates are wrapped in decimal casts that carry the type calculator's
 * expected precision. Before that, a division's dividend or an AVG operand may be widened to the
 * expected scale. Packed tuples become jsonb objects keyed by jsonbObjectName, and extractions
 * read back the element under the same key. Casts that narrow a string or binary value become a
 * substring, and substring calls typed as string get a string cast.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length.Limited
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.lang.functions.DbSubstringFunctionExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

internal open class PostgreSqlSpecificSlicedPostprocessorBase(
    tupleExpressionTransformer: ((ISlicedPostprocessorDependencies) -> TupleExpressionTransformer)?
) : SlicedPostprocessorBase(tupleExpressionTransformer, true, true, true, false, false) {
    override fun processArithmeticExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: ArithmeticExpression
    ): IExpression {
        // Every operand handled here must have a decimal type, since the non-null assertion throws
        // otherwise.
        val expectedDescriptor = dependencies.typeCalculator
            .getExpressionType(dependencies.typeSystemContext, expression)
            .decimalDescriptor()!!

        if (expression.operation == ArithmeticOperation.DIVISION) {
            val firstDescriptor = dependencies.typeCalculator
                .getExpressionType(dependencies.typeSystemContext, expression.first)
                .decimalDescriptor()!!

            val secondDescriptor = dependencies.typeCalculator
                .getExpressionType(dependencies.typeSystemContext, expression.second)
                .decimalDescriptor()!!

            // For division, the smaller of the two operand scales is compared with the expected
            // result scale. When it falls short, only the dividend is recast, keeping its own
            // integer part. Example: dividend scale 2, divisor scale 0 and expected scale 4 give a
            // minimum of 0, so the dividend becomes decimal(its integer length, 4).
            val expectedMinDbFractionalPartLength = minOf(
                firstDescriptor.fractionalPartLength,
                secondDescriptor.fractionalPartLength
            )

            if (expectedMinDbFractionalPartLength < expectedDescriptor.fractionalPartLength) {
                expression.first = CastExpression(
                    expression.first.withoutParent(),
                    dependencies.typeMap.decimal,
                    DecimalTypeDescriptor.create(
                        firstDescriptor.integerPartLength,
                        expectedDescriptor.fractionalPartLength
                    )
                )
            }
        }

        // The whole expression, for any operation, is cast to the expected descriptor so the
        // database result has the calculated precision.
        return CastExpression(
            expression.withoutParent(),
            dependencies.typeMap.decimal,
            expectedDescriptor
        )
    }

    override fun processAggregate(
        dependencies: ISlicedPostprocessorDependencies,
        expression: UnaryAggregateExpression
    ): IExpression {
        // Only AVG and SUM are rewritten; other aggregates pass through unchanged.
        if (expression.function !in listOf(UnaryAggregateFunction.AVG, UnaryAggregateFunction.SUM)) {
            return expression
        }

        val expectedDescriptor = dependencies.typeCalculator
            .getExpressionType(dependencies.typeSystemContext, expression)
            .decimalDescriptor()!!

        if (expression.function == UnaryAggregateFunction.AVG) {
            val operandDescriptor = dependencies.typeCalculator
                .getExpressionType(dependencies.typeSystemContext, expression.operand)
                .decimalDescriptor()!!

            // An AVG operand whose scale is below the result's is cast to the full expected
            // descriptor first. For example, scale 0 against an expected scale of 2 gives a cast
            // to decimal(expected integer length, 2).
            if (operandDescriptor.fractionalPartLength < expectedDescriptor.fractionalPartLength) {
                expression.operand = CastExpression(
                    expression.operand.withoutParent(),
                    dependencies.typeMap.decimal,
                    DecimalTypeDescriptor.create(
                        expectedDescriptor.integerPartLength,
                        expectedDescriptor.fractionalPartLength
                    )
                )
            }
        }

        return CastExpression(
            expression.withoutParent(),
            dependencies.typeMap.decimal,
            expectedDescriptor
        )
    }

    /**
     * Builds the jsonb key for a pack position, zero-padded to three digits. So 7 gives i007,
     * while 1234 gives i1234 because padStart never truncates.
     */
    private fun jsonbObjectName(index: Int): String =
        "i" + index.toString().padStart(3, '0')

    override fun processDbPackExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: DbPackExpression
    ): IExpression {
        // Keys and values follow the same index order, so pack position n is stored under
        // jsonbObjectName(n), which processDbExtractExpression relies on.
        val keys = node.values.indices.asSequence().map(this::jsonbObjectName).toMutableList()
        val values = node.values.asSequence().map(IExpression::withoutParent).toMutableList()
        return DbJsonbBuildObjectExpression(keys, values)
    }

    override fun processDbExtractExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: DbExtractExpression
    ): IExpression {
        // The pack description at the index supplies the type, descriptor and nullability given to
        // the extracted jsonb element.
        val packComponent = node.packDescription[node.index]
        return DbGetJsonbObjectElementExpression(node.pack.withoutParent(), jsonbObjectName(node.index), packComponent.type, packComponent.descriptor, packComponent.nullable)
    }

    override fun processCastExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: CastExpression
    ): IExpression {
        val operandType = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            expression.operand
        )
        val targetDescriptor = expression.descriptor

        // A rewrite happens only when the target descriptor includes none of the operand's
        // descriptors. A null descriptor, or any included one, keeps the cast.
        if (targetDescriptor != null && !operandType.descriptors.any { targetDescriptor.includes(it) }) {
            // String and binary targets become a substring from position 1 of the target's limited
            // length. For example, a string(100) operand cast to string(10) becomes
            // substring(operand, 1, 10). Other descriptor kinds keep the original cast.
            val substring = when (targetDescriptor) {
                is StringTypeDescriptor -> {
                    DbSubstringFunctionExpression(expression.operand.withoutParent(), 1, (targetDescriptor.length as Limited).value)
                }
                is BinaryTypeDescriptor -> {
                    DbSubstringFunctionExpression(expression.operand.withoutParent(), 1, (targetDescriptor.length as Limited).value)
                }
                else -> return expression
            }

            // The new substring node goes back through the base processing so it can itself be
            // rewritten.
            return super.processExpression(dependencies, substring)
        }

        return expression
    }

    /**
     * Only substring calls are changed; every other function expression is returned as is.
     */
    override fun processFunctionExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: FunctionExpression
    ): IExpression = when(expression) {
        is DbSubstringFunctionExpression -> processSubstring(dependencies, expression)
        else -> expression
    }

    private fun processSubstring(
        dependencies: ISlicedPostprocessorDependencies,
        expression: DbSubstringFunctionExpression
    ): IExpression {
        val expressionType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression)
        // A substring whose computed type has no string member is left alone. Otherwise it is cast
        // to string with the calculated string descriptor.
        if (!expressionType.contains(dependencies.typeMap.string)) {
            return expression
        }

        return CastExpression(expression.withoutParent(), dependencies.typeMap.string, expressionType.stringDescriptor())
    }
}
