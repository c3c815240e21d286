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
 * The time of day of a date and time.
 */
class DateTimeToTimeFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * Every node of this class reports the one private Definition object below.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /** The date and time. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // Replaces argument 0 in place, the slot the signature below names operand.
            parameters[0] = value
        }

    /**
     * The time of day of [operand]; [description] is the description of this function.
     */
    constructor(description: Description, operand: IExpression) : this(description) {
        // The description is whatever the caller passes, not always the companion; the argument
        // list holds exactly the one operand.
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * A blank has no arguments yet and receives this object as its description.
         */
        override fun createBlank(): FunctionExpression = DateTimeToTimeFunctionExpression(this)
    }

    /** The definition of the function DateTimeToTime. */
    private object Definition : TreeSqlFunction("DateTimeToTime", FunctionSignature(listOf("operand"))) {
        /**
         * The result is the local time type of typeMap, passed through resultType with the node.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.resultType(node, dependencies.typeMap.localTime)
    }
}
