/*
 * Represents an IntPart call as a tree node whose one parameter, the number, sits in slot 0 of the
 * inherited parameter list. The public constructor fills that list through init, Description makes
 * blank nodes, and the private Definition gives the name and the result type.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.decimalResult

/**
 * The integer part of a number (the number rounded towards zero).
 */
class IntPartFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    override val definition: TreeSqlFunction
        get() = Definition

    /** The number. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // Writes into the list given to init, so slot 0 must exist; it is the only slot,
            // matching the signature listOf("operand").
            parameters[0] = value
        }

    /**
     * The integer part of [operand].
     */
    constructor(operand: IExpression) : this(Description) {
        // A mutable list is passed because the operand setter replaces its element in place.
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = IntPartFunctionExpression(this)
    }

    /** The definition of the function IntPart. */
    private object Definition : TreeSqlFunction("IntPart", FunctionSignature(listOf("operand"))) {
        /**
         * Same call as Trunc makes with 0 digits, whose digit count goes in this third argument,
         * so no fractional digits are kept.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.decimalResult(node, 0, 0)
    }
}
