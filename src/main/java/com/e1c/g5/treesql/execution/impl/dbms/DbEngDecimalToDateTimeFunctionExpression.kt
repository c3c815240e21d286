/*
 * Defines a one-operand function node named DbEngDecimalToDateTime whose result type is always
 * LocalDateTime. The public constructor stores the operand as the only parameter. The companion
 * object is the node's description, and its createBlank builds an uninitialised node through the
 * private constructor.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

class DbEngDecimalToDateTimeFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * The definition is fixed, so every instance has the same name and result type.
     */
    override val definition: TreeSqlFunction
        get() = DecimalToDateTimeFunction
    /**
     * The operand is parameter 0. On a blank node it is only present once parameters have been
     * filled.
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * Calls init with the definition's name and a mutable list, so the operand setter can replace
     * index 0 later.
     */
    constructor(operand: IExpression) : this(Description) {
        init(definition.name, mutableListOf(operand))
    }

    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Uses the private constructor, which skips init.
         */
        override fun createBlank(): FunctionExpression = DbEngDecimalToDateTimeFunctionExpression(this)
    }

    private object DecimalToDateTimeFunction : TreeSqlFunction("DbEngDecimalToDateTime", FunctionSignature(emptyList())) {
        /**
         * The operand's type is not consulted; a null descriptor is passed.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.localDateTime, null)
    }
}
