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
import org.threeten.bp.temporal.ChronoField
import com.e1c.g5.treesql.internal.lang.functions.integerResult

/**
 * One part (year, month, day, ...) of a date and time, as a number.
 */
class DateTimePartFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * The cast holds because every node is created with a [Description].
     */
    override val description: Description
        get() = super.description as Description

    /**
     * Each part carries its own function, so the function is read from the description.
     */
    override val definition: Definition
        get() = description.definition

    /** The date and time. */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            // The setter replaces slot 0, keeping operand and parameters[0] the same expression.
            parameters[0] = value
        }

    /**
     * The part of [operand] that [chronoField] (the field of one of the [DateTimePart]s) names.
     */
    constructor(chronoField: ChronoField, operand: IExpression) : this(
        descriptions.entries.firstOrNull { it.key.chronoField == chronoField }?.value
            ?: throw IllegalArgumentException("No date and time part for $chronoField")
    ) {
        // The description is found by scanning for the part whose chronoField matches. A field
        // that no DateTimePart has throws IllegalArgumentException before init runs.
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description of the nodes that take one part; one instance per part.
     */
    class Description internal constructor(
        /** The function of the nodes. */
        val definition: Definition
    ) : FunctionExpressionDescriptionBase() {
        /**
         * The blank node keeps this description, so it takes the same part as the node it copies.
         */
        override fun createBlank(): FunctionExpression = DateTimePartFunctionExpression(this)
    }

    /**
     * The function that takes [part]; named after its field, e.g. `MonthOfYear`.
     */
    class Definition internal constructor(
        /** The part taken. */
        val part: DateTimePart
    ) : TreeSqlFunction(part.chronoField.toString(), FunctionSignature(listOf("operand"))) {
        /**
         * The integer-part length comes from the part itself, so each part has its own length.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.integerResult(node, part.integerPartLength)
    }

    /**
     * associateWith keeps the order of values(), so the constructor's scan returns the first part
     * declared with a given field.
     */
    private companion object {
        /** The description of each part. */
        val descriptions: Map<DateTimePart, Description> =
            DateTimePart.values().associateWith { Description(Definition(it)) }
    }
}
