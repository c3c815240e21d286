package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.decimalResult

/**
 * A number rounded to a number of fractional digits (to tens, hundreds, ... when negative).
 */
class RoundFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * This is always the same object, so every Round node reports one shared function.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /** The number. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // Only slot 0 can be replaced. The scale in slot 1 has no setter.
            parameters[0] = value
        }

    /**
     * [operand] rounded to [scale] fractional digits; the scale is stored as a constant second parameter.
     */
    constructor(operand: IExpression, scale: Int) : this(Description) {
        // The scale is wrapped as a constant because the scale getter casts parameters[1] to
        // ConstantExpression and its value to Number. Any other expression in that slot makes
        // scale, and so getType, throw.
        init(definition.name, mutableListOf(operand, ConstantExpression.number(scale)))
    }

    /** The number of fractional digits kept (negative: rounded to tens, hundreds, ...). */
    val scale: Int
        get() = ((parameters[1] as ConstantExpression).value as Number).toInt()

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = RoundFunctionExpression(this)
    }

    /** The definition of the function Round. */
    private object Definition : TreeSqlFunction("Round", FunctionSignature(listOf("operand", "scale"))) {
        /**
         * The scale goes in unchanged, and Round passes 1 where Trunc passes 0. For example,
         * Round(x, 2) gives decimalResult(node, 1, 2) and Round(x, -2) gives decimalResult(node,
         * 1, -2).
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.decimalResult(node, 1, (node as RoundFunctionExpression).scale)
    }
}
