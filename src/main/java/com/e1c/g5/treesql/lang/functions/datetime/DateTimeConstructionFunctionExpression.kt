/*
 * Represents the DateTimeConstruction call as a tree node with seven fixed parameters, year
 * through nano, stored in slots 0 to 6 of the inherited parameter list in the order the signature
 * names them. Each property reads and writes one slot, the public constructor fills all seven
 * through init, the companion Description makes blank nodes, and the private Definition types the
 * result as a local date-time.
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
 * The date and time made of its parts.
 */
class DateTimeConstructionFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    override val definition: TreeSqlFunction
        get() = Definition

    /** The year. */
    var year: IExpression
        get() = parameters[0]
        set(value) {
            // Slot 0 is year; each property's index must match its place in the signature and in
            // the constructor's list, or the property would read another part.
            parameters[0] = value
        }

    /** The month, 1 to 12. */
    var month: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    /** The day of the month. */
    var day: IExpression
        get() = parameters[2]
        set(value) {
            parameters[2] = value
        }

    /** The hour, 0 to 23. */
    var hour: IExpression
        get() = parameters[3]
        set(value) {
            parameters[3] = value
        }

    /** The minute. */
    var minute: IExpression
        get() = parameters[4]
        set(value) {
            parameters[4] = value
        }

    /** The second. */
    var second: IExpression
        get() = parameters[5]
        set(value) {
            parameters[5] = value
        }

    /** The nanosecond. */
    var nano: IExpression
        get() = parameters[6]
        set(value) {
            // Nano is the last slot, 6, so this property works only on a node that holds all seven
            // parameters.
            parameters[6] = value
        }

    /**
     * The date and time of [year], [month], [day], [hour], [minute], [second] and [nano].
     */
    constructor(
        year: IExpression,
        month: IExpression,
        day: IExpression,
        hour: IExpression,
        minute: IExpression,
        second: IExpression,
        nano: IExpression
    ) : this(Description) {
        // This order, year first and nano last, fixes the slot of each property; a mutable list
        // lets the setters replace entries in place.
        init(definition.name, mutableListOf(year, month, day, hour, minute, second, nano))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = DateTimeConstructionFunctionExpression(this)
    }

    /** The definition of the function DateTimeConstruction. */
    private object Definition : TreeSqlFunction(
        "DateTimeConstruction",
        FunctionSignature(listOf("year", "month", "day", "hour", "minute", "second", "nano"))
    ) {
        /**
         * The result type is built from the local date-time type of the type map, as for DateTime.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.resultType(node, dependencies.typeMap.localDateTime)
    }
}
