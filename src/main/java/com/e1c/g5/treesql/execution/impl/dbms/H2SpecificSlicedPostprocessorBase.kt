/*
 * Base for H2 sliced postprocessors. Of the five base flags, it sets the first three to true.
 * Arithmetic results and SUM/AVG aggregates are wrapped in a decimal cast to the type the type
 * calculator expects. For division and AVG, an operand's scale is raised first when it is below
 * the expected scale. Assert nodes become constant true, and guarded values are replaced by their
 * inner value.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer
import kotlin.math.min

/**
 * The tuple transformer factory may be null and is passed to the base as is.
 */
open class H2SpecificSlicedPostprocessorBase(tupleExpressionTransformer: ((ISlicedPostprocessorDependencies) -> TupleExpressionTransformer)?) :
    SlicedPostprocessorBase(tupleExpressionTransformer, true, true, true, false, false) {

    override fun processArithmeticExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: ArithmeticExpression
    ): IExpression {
        // Every arithmetic expression reaching here must have a decimal type, and for division so
        // must both operands. If decimalDescriptor() returns null, !! throws.
        val expectedDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression).decimalDescriptor()!!
        if (expression.operation == ArithmeticOperation.DIVISION) {
            val firstDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.first).decimalDescriptor()!!
            val secondDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.second).decimalDescriptor()!!
            // Example: first is (10,2), second is (10,4), and the expected type has 6 fractional
            // digits. The minimum is 2, which is below 6, so first is cast to (10,6). If 2 were
            // expected, nothing changes. Only the first operand is ever cast.
            val expectedMinDbFractionalPartLength = min(firstDescriptor.fractionalPartLength, secondDescriptor.fractionalPartLength)
            if (expectedMinDbFractionalPartLength < expectedDescriptor.fractionalPartLength) {
                expression.first = CastExpression(expression.first.withoutParent(), dependencies.typeMap.decimal,
                    DecimalTypeDescriptor.create(firstDescriptor.integerPartLength, expectedDescriptor.fractionalPartLength))
            }
        }
        // The cast is applied to every operation, not only division, so the result always carries
        // the expected descriptor.
        return CastExpression(expression.withoutParent(), dependencies.typeMap.decimal, expectedDescriptor)
    }

    override fun processAggregate(
        dependencies: ISlicedPostprocessorDependencies,
        expression: UnaryAggregateExpression
    ): IExpression {
        // Aggregates other than AVG and SUM come back unchanged and are not cast.
        if (expression.function !in listOf(UnaryAggregateFunction.AVG, UnaryAggregateFunction.SUM)) {
            return expression
        }
        val expectedDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression).decimalDescriptor()!!
        if (expression.function == UnaryAggregateFunction.AVG) {
            val operandDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.operand).decimalDescriptor()!!
            // Example: the operand is (15,0) and the expected AVG type is (20,4). 0 is below 4, so
            // the operand is cast to (20,4). Unlike division, this cast uses the expected integer
            // length, not the operand's.
            if (operandDescriptor.fractionalPartLength < expectedDescriptor.fractionalPartLength) {
                expression.operand = CastExpression(expression.operand.withoutParent(), dependencies.typeMap.decimal,
                    DecimalTypeDescriptor.create(expectedDescriptor.integerPartLength, expectedDescriptor.fractionalPartLength))
            }
        }
        // Both SUM and AVG end up wrapped in a cast to the expected descriptor.
        return CastExpression(expression.withoutParent(), dependencies.typeMap.decimal, expectedDescriptor)
    }

    override fun processExpression(dependencies: ISlicedPostprocessorDependencies, expression: IExpression): IExpression {
        // These two replacements return at once, without going through the base processing. The
        // guard's valueType is dropped rather than applied as a cast.
        return when (expression) {
            is DbAssertExpression -> ConstantExpression.Description.boolTrue()
            is DbGuardedValueExpression -> expression.value.withoutParent()
            else -> super.processExpression(dependencies, expression)
        }
    }
}
