/*
 * Builds the syntax node for DateToDateTime, a one-argument function whose result is typed as a
 * local date and time. The public constructor stores the date as argument 0 through init, and the
 * operand property reads and replaces that slot. The companion Description makes blank nodes
 * through the private constructor, and Definition supplies the name and the type rule.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.resultType

/**
 * The date and time of the start of a date.
 */
class DateToDateTimeFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * Every node of this class shares the one Definition object.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /** The date. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // Replaces slot 0 in place, the only argument the signature names.
            parameters[0] = value
        }

    /**
     * The start of the date [operand].
     */
    constructor(operand: IExpression) : this(Description) {
        // The list is mutable so that the operand setter can replace slot 0 later.
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Blank nodes are made without calling init.
         */
        override fun createBlank(): FunctionExpression = DateToDateTimeFunctionExpression(this)
    }

    /** The definition of the function DateToDateTime. */
    private object Definition : TreeSqlFunction("DateToDateTime", FunctionSignature(listOf("operand"))) {
        /**
         * Passes the node and the local date-time type of typeMap to resultType.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.resultType(node, dependencies.typeMap.localDateTime)
    }
}
