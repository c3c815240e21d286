/*
 * Represents a DateTimePartChange call as a tree node with a free parameter list, since the
 * signature names no parameters. The public constructor copies the list into init, Description
 * makes blank nodes, and the private Definition gives the temporal result type.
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
import com.e1c.g5.treesql.internal.lang.functions.temporalResult

/**
 * A date and time with one of its parts replaced.
 */
class DateTimePartChangeFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    override val definition: TreeSqlFunction
        get() = Definition

    /**
     * The call of DateTimePartChange with [parameters].
     */
    constructor(parameters: List<IExpression>) : this(Description) {
        // The arguments are the date, the part name and the new value; evaluateDateTimeFunction
        // adds the new value minus the current one in the part's base unit, e.g. MONTH from 3 to 7
        // adds 4 months, and the name must be a dateTimeParts key.
        init(definition.name, parameters.toMutableList())
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = DateTimePartChangeFunctionExpression(this)
    }

    /** The definition of the function DateTimePartChange. */
    private object Definition : TreeSqlFunction("DateTimePartChange", FunctionSignature(emptyList())) {
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.temporalResult(node)
    }
}
