/*
 * Evaluates TreeSQL expressions that need no table data before the statement runs: constants,
 * parameters, sign, arithmetic on BigDecimal values and string concatenation. Derivative
 * parameters are evaluated through their expression or transformer, and ordinary parameters only
 * when parameter values are allowed. The recursive value function reports any other case by
 * throwing the private NotComputableException, and compute turns that into NotComputable.
 * foldConstants walks a query tree and calls compute without parameter values, so a folded node
 * never rests on a value the caller passes.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.replaceWith
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.math.BigDecimal
import java.math.MathContext
import java.text.Collator

/**
 * Creates a computer of constant expressions over the given parameter values and derivative
 * parameters; strings compare by [collator], weeks begin on [beginOfWeek].
 */
fun createConstComputer(
    collator: Collator,
    langAlias: LangAlias,
    namespaceContext: INamespaceContext,
    ownerName: QNames?,
    typeSystemContext: ITypeSystemContext,
    viewProvider: IViewProvider,
    functionRegistry: IFunctionRegistry,
    dbTypeRegistry: IDbTypeRegistry,
    typeCalculator: ITypeCalculator,
    parameterValues: ParameterMetaContainer,
    derivativeParameters: Map<ShortName, DerivativeParameter>,
    beginOfWeek: DayOfWeek
): IConstComputer = object : IConstComputer {
    // Only NotComputableException is turned into a result; anything else thrown by a transformer
    // or parameter lookup reaches the caller.
    override fun compute(expression: IExpression, useParameterValues: Boolean): ComputationResult =
        try {
            ComputationResult.Computed(value(expression, useParameterValues))
        } catch (e: NotComputableException) {
            // The exception object is a singleton built without a stack trace, so using it for
            // control flow costs little.
            ComputationResult.NotComputable
        }

    /** The value of [e]; NULL in an operand gives NULL; throws [NotComputableException] where it depends on data. */
    private fun value(e: IExpression, withParameters: Boolean): Any? {
        // Keeps the same parameter mode for every nested operand.
        fun v(x: IExpression) = value(x, withParameters)
        // NULL passes through, and a non-BigDecimal operand (for example a string constant in
        // arithmetic) makes the whole expression not computable.
        fun number(x: IExpression) = v(x).let { if (it == null || it is BigDecimal) it else throw NotComputableException }
        // Any kind of expression not listed here, such as a field or a function call, is not
        // computable.
        return when (e) {
            is ConstantExpression -> e.value
            is ParameterExpression -> when (val d = derivativeParameters[e.name]) {
                is ExpressionDerivativeParameter -> v(d.expression)
                is SingleValueTransformingDerivativeParameter -> d.transformer.transform(v(d.value))
                is ValuePairTransformingDerivativeParameter -> d.transformer.transform(v(d.first), v(d.second))
                // When parameter values are not allowed, an ordinary parameter stops the
                // computation, so foldConstants leaves such expressions in place.
                null -> if (withParameters) parameterValues.getParameter(e.name).value else throw NotComputableException
            }
            is UnarySignExpression -> number(e.operand)?.let { if (e.sign == Sign.MINUS) it.negate() else it }
            is ArithmeticExpression -> {
                // A NULL first operand returns NULL without evaluating the second, so NULL + x is
                // NULL even when x is not computable.
                val a = number(e.first) ?: return null
                val b = number(e.second) ?: return null
                // Division or modulo by zero is left for run time instead of failing here.
                if (b.signum() == 0 && e.operation in setOf(ArithmeticOperation.DIVISION, ArithmeticOperation.MODULO)) throw NotComputableException
                when (e.operation) {
                    ArithmeticOperation.ADDITION -> a + b
                    ArithmeticOperation.SUBTRACTION -> a - b
                    ArithmeticOperation.MULTIPLICATION -> a * b
                    // The quotient is rounded to 34 significant digits and trailing zeros are
                    // stripped: 1/4 gives 0.25, and 100/1 gives 1E+2 (same value, scale -2).
                    ArithmeticOperation.DIVISION -> a.divide(b, MathContext.DECIMAL128).stripTrailingZeros()
                    // The remainder takes the sign of the dividend: -7 modulo 3 gives -1.
                    ArithmeticOperation.MODULO -> a.rem(b)
                }
            }
            is ConcatenationExpression -> {
                // The same NULL short-circuit as for arithmetic applies.
                val a = v(e.first) ?: return null
                val b = v(e.second) ?: return null
                // Only two strings concatenate; numbers, dates and other values are left to run
                // time.
                if (a is String && b is String) a + b else throw NotComputableException
            }
            else -> throw NotComputableException
        }
    }
}

/** Tells that an expression depends on something not known before the statement runs. */
private object NotComputableException : RuntimeException(null, null, false, false)

/**
 * Replaces each largest sub-expression of [node] that this computer computes without parameter values (and that is
 * not a constant or a parameter itself) by a constant of its value, so that it is computed once here, not per row.
 */
fun IConstComputer.foldConstants(node: IQueryNode) {
    /**
     * Iterates over a copy, so replacing a child does not disturb the loop.
     */
    for (child in node.childNodes.toList()) {
        // Constants and parameters are not folded themselves, and non-expression nodes give null,
        // so the walk descends into them.
        val result = if (child is IExpression && child !is ConstantExpression && child !is ParameterExpression) compute(child, false) else null
        // A computed child is replaced whole and not descended into, so only the largest
        // computable sub-expression is folded: (1 + 2) * 3 becomes 9 in one step.
        if (result is ComputationResult.Computed) child.replaceWith(ConstantExpression(result.result)) else foldConstants(child)
    }
}
