package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.firstNotNullType

/**
 * The value, or the replacement where the value is NULL.
 */
class IsNullFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * This is always the same object, so every IsNull node reports one shared function.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /** The value. */
    var value: IExpression
        get() = parameters[0]
        set(value) {
            // The setter replaces slot 0, keeping value and parameters[0] the same expression.
            parameters[0] = value
        }

    /** What NULL is replaced with. */
    var replacement: IExpression
        get() = parameters[1]
        set(value) {
            // The setter replaces slot 1, keeping replacement and parameters[1] the same
            // expression.
            parameters[1] = value
        }

    /**
     * [value], or [replacement] where it is NULL.
     */
    constructor(value: IExpression, replacement: IExpression) : this(Description) {
        // Order matters here: value must be at index 0 and replacement at index 1, as the
        // accessors read them.
        init(definition.name, mutableListOf(value, replacement))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = IsNullFunctionExpression(this)
    }

    /** The definition of the function IsNull. */
    private object Definition : TreeSqlFunction("IsNull", FunctionSignature(listOf("value", "replacement"))) {
        /**
         * The type uses the same rule as FirstNotNull, so IsNull(a, b) is typed like FirstNotNull
         * with the two parameters a and b.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.firstNotNullType(node)
    }
}
