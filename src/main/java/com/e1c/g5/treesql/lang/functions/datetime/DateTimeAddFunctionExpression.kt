package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.temporalResult

/**
 * A date and time moved by a number of units of one of its parts (years, months, days, ...).
 */
class DateTimeAddFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * The cast holds because every node is created with a [Description].
     */
    override val description: Description
        get() = super.description as Description

    /**
     * The function depends on the part, so it is read from this node's description rather than
     * from one fixed object.
     */
    override val definition: Definition
        get() = description.definition

    /** The date and time moved. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // The setter replaces slot 0, keeping operand and parameters[0] the same expression.
            parameters[0] = value
        }

    /** The number of units of the part added (negative: subtracted). */
    var amount: IExpression
        get() = parameters[1]
        set(value) {
            // The setter replaces slot 1, keeping amount and parameters[1] the same expression.
            parameters[1] = value
        }

    /**
     * [operand] moved by [amount] units of [part].
     */
    constructor(part: DateTimePart, operand: IExpression, amount: IExpression) : this(descriptions.getValue(part)) {
        // getValue cannot miss, because descriptions has an entry for every DateTimePart value.
        // All nodes for one part share that single description.
        init(definition.name, mutableListOf(operand, amount))
    }

    /**
     * The description of the nodes that add units of one part; one instance per part.
     */
    class Description internal constructor(
        /** The function of the nodes. */
        val definition: Definition
    ) : FunctionExpressionDescriptionBase() {
        /**
         * The blank node keeps this description, so it adds units of the same part.
         */
        override fun createBlank(): FunctionExpression = DateTimeAddFunctionExpression(this)
    }

    /**
     * The function that adds units of [part]; named after the unit, e.g. `AddDays`.
     */
    class Definition internal constructor(
        /** The part whose units are added. */
        val part: DateTimePart
    ) : TreeSqlFunction("Add" + part.chronoField.baseUnit, FunctionSignature(listOf("operand", "amount"))) {
        /**
         * The type comes from temporalResult and does not depend on the part.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.temporalResult(node)
    }

    /**
     * The map is built once, with one Description and one Definition for each DateTimePart value.
     */
    private companion object {
        /** The description of each part. */
        val descriptions: Map<DateTimePart, Description> =
            DateTimePart.values().associateWith { Description(Definition(it)) }
    }
}
