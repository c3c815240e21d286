package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.integerResult

/**
 * The day of the week of a date as the DBMS counts it.
 */
class DbDayOfWeekFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * Every node of this class reports the one private Definition object below.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /** The date. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // Replaces argument 0 in place, the slot the signature below names operand.
            parameters[0] = value
        }

    /**
     * The day of the week of [operand].
     */
    constructor(operand: IExpression) : this(Description) {
        // Exactly one argument, matching the single name in the signature.
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * A blank has no arguments yet; every blank shares this one description.
         */
        override fun createBlank(): FunctionExpression = DbDayOfWeekFunctionExpression(this)
    }

    /** The definition of the function DbDayOfWeek. */
    private object Definition : TreeSqlFunction("DbDayOfWeek", FunctionSignature(listOf("operand"))) {
        /**
         * The integer result is computed with the argument 1, the same as DayOfWeek.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.integerResult(node, 1)
    }
}
