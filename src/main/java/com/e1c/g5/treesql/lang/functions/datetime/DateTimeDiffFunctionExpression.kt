package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.temporal.ChronoField
import com.e1c.g5.treesql.internal.lang.functions.integerResult

/**
 * The number of whole units (days, milliseconds, ...) from one date and time to another.
 */
class DateTimeDiffFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * The cast holds because every node is created with a [Description].
     */
    override val description: Description
        get() = super.description as Description

    /**
     * Days and Milliseconds each carry their own function, so the function is read from the
     * description.
     */
    override val definition: Definition
        get() = description.definition

    /** The date and time counted from. */
    var firstOperand: IExpression
        get() = parameters[0]
        set(value) {
            // The setter replaces slot 0, keeping firstOperand and parameters[0] the same
            // expression.
            parameters[0] = value
        }

    /** The date and time counted to. */
    var secondOperand: IExpression
        get() = parameters[1]
        set(value) {
            // The setter replaces slot 1, keeping secondOperand and parameters[1] the same
            // expression.
            parameters[1] = value
        }

    /**
     * The number of units of [description] from [firstOperand] to [secondOperand].
     */
    constructor(description: Description, firstOperand: IExpression, secondOperand: IExpression) : this(description) {
        // Here, description is the constructor argument, not the property. Description is sealed,
        // so only Days or Milliseconds can be passed.
        init(definition.name, mutableListOf(firstOperand, secondOperand))
    }

    /**
     * The description of the nodes that count one unit.
     */
    sealed class Description(
        /** The function of the nodes. */
        val definition: Definition
    ) : FunctionExpressionDescriptionBase() {
        /**
         * The blank node keeps this description, so it counts the same unit as the node it copies.
         */
        override fun createBlank(): FunctionExpression = DateTimeDiffFunctionExpression(this)
    }

    /** Counts whole days. */
    object Days : Description(Definition("DiffDays", ChronoField.DAY_OF_MONTH))

    /** Counts whole milliseconds. */
    object Milliseconds : Description(Definition("DiffMilliseconds", ChronoField.MILLI_OF_SECOND))

    /**
     * The function that counts units of the base unit of [chronoField].
     */
    class Definition internal constructor(
        name: String,
        /** The field whose base unit is counted. */
        val chronoField: ChronoField
    ) : TreeSqlFunction(name, FunctionSignature(listOf("firstOperand", "secondOperand"))) {
        /**
         * The integer-part length depends on the field: 15 for MILLI_OF_SECOND (DiffMilliseconds)
         * and 10 for any other field, such as DAY_OF_MONTH for DiffDays.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.integerResult(node, if (chronoField == ChronoField.MILLI_OF_SECOND) 15 else 10)
    }
}
