package com.e1c.g5.treesql.lang.functions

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
 * The number of characters of a string.
 */
class StringLengthFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * This is always the same object, so every StringLength node reports one shared function.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /**
     * The length of [operand], stored as the only parameter.
     */
    constructor(operand: IExpression) : this(Description) {
        // There is no operand property, so the string is reached only through parameters[0].
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * The blank node is built without calling init. It shares this companion as its
         * description.
         */
        override fun createBlank(): FunctionExpression = StringLengthFunctionExpression(this)
    }

    /** The definition of the function StringLength. */
    private object Definition : TreeSqlFunction("StringLength", FunctionSignature(listOf("operand"))) {
        /**
         * The result is an integer whatever the operand's type. The 10 sits where
         * DateTimePartFunctionExpression passes an integer-part length, and DiffDays passes the
         * same 10.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.integerResult(node, 10)
    }
}
