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
 * A number truncated to a number of fractional digits.
 */
class TruncFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * This is always the same object, so every Trunc node reports one shared function.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /** The number. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // Only slot 0 can be replaced. The digits in slot 1 have no setter.
            parameters[0] = value
        }

    /**
     * [operand] truncated to [digits] fractional digits; the digits are stored as a constant second parameter.
     */
    constructor(operand: IExpression, digits: Int) : this(Description) {
        // The digits are wrapped as a constant because the digits getter casts parameters[1] to
        // ConstantExpression and its value to Number. Any other expression there makes digits, and
        // so getType, throw.
        init(definition.name, mutableListOf(operand, ConstantExpression.number(digits)))
    }

    /** The number of fractional digits kept. */
    val digits: Int
        get() = ((parameters[1] as ConstantExpression).value as Number).toInt()

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        // The blank node is built without calling init. It shares this companion as its
        // description.
        override fun createBlank(): FunctionExpression = TruncFunctionExpression(this)
    }

    /** The definition of the function Trunc. */
    private object Definition : TreeSqlFunction("Trunc", FunctionSignature(listOf("operand", "digits"))) {
        /**
         * Trunc passes 0 where Round passes 1, with the digits as the last argument. For example,
         * Trunc(x, 3) gives decimalResult(node, 0, 3).
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.decimalResult(node, 0, (node as TruncFunctionExpression).digits)
    }
}
