/*
 * Builds the syntax node for DateTimeToInstant, whose result is typed as the Instant primitive.
 * The public constructor takes any argument list and hands a copy of it to init. The signature
 * names no parameters, so there are no named argument accessors. The companion Description makes
 * blank nodes through the private constructor, and Definition supplies the name and the type rule.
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
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature

/**
 * The instant of a local date and time.
 */
class DateTimeToInstantFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * Every node of this class shares the one Definition object.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /**
     * The call of DateTimeToInstant with [parameters].
     */
    constructor(parameters: List<IExpression>) : this(Description) {
        // toMutableList makes a new list, so later edits to the node's arguments leave the
        // caller's list unchanged.
        init(definition.name, parameters.toMutableList())
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Blank nodes are made without calling init.
         */
        override fun createBlank(): FunctionExpression = DateTimeToInstantFunctionExpression(this)
    }

    /** The definition of the function DateTimeToInstant. */
    private object Definition : TreeSqlFunction("DateTimeToInstant", FunctionSignature(emptyList())) {
        /**
         * Instant is looked up in typeMap by its PrimitiveTypeNature, not through a named accessor
         * such as localDate.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.resultType(node, dependencies.typeMap[PrimitiveTypeNature.Instant])
    }
}
