package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.temporalResult

/**
 * A local date and time of one time zone moved to another time zone.
 */
class DbChangeTimeZoneFunctionExpression private constructor(description: Description) :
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
            // The indexes 0, 1 and 2 follow the order of the names in the signature below;
            // changing one means changing both.
            parameters[0] = value
        }

    /** The time zone of the operand. */
    var currentTimeZone: IExpression
        get() = parameters[1]
        set(value) {
            // Argument 1 is the zone the operand is read in.
            parameters[1] = value
        }

    /** The time zone of the result. */
    var newTimeZone: IExpression
        get() = parameters[2]
        set(value) {
            // Argument 2 is the zone the result is expressed in.
            parameters[2] = value
        }

    /**
     * [operand], a local date and time in [currentTimeZone], as the local date and time in [newTimeZone].
     */
    constructor(operand: IExpression, currentTimeZone: IExpression, newTimeZone: IExpression) : this(Description) {
        // The order here must match the accessors: operand, current zone, new zone.
        init(definition.name, mutableListOf(operand, currentTimeZone, newTimeZone))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * A blank has no arguments yet; every blank shares this one description.
         */
        override fun createBlank(): FunctionExpression = DbChangeTimeZoneFunctionExpression(this)
    }

    /** The definition of the function DbChangeTimeZone. */
    private object Definition : TreeSqlFunction(
        "DbChangeTimeZone",
        FunctionSignature(listOf("operand", "currentTimeZone", "newTimeZone"))
    ) {
        /**
         * The result type is whatever temporalResult gives for the node.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.temporalResult(node)
    }
}
