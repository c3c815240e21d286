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
 * The first of the parameters that is not NULL (NULL when all are).
 */
class FirstNotNullFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * This is always the same object, so every FirstNotNull node reports one shared function.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /**
     * The call of FirstNotNull with [parameters].
     */
    constructor(parameters: List<IExpression>) : this(Description) {
        // The list is copied, so later changes to the caller's list do not reach this node's
        // parameters.
        init(definition.name, parameters.toMutableList())
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * The blank node is built without calling init. It shares this companion as its
         * description.
         */
        override fun createBlank(): FunctionExpression = FirstNotNullFunctionExpression(this)
    }

    /** The definition of the function FirstNotNull. */
    private object Definition : TreeSqlFunction("FirstNotNull", FunctionSignature(emptyList())) {
        /**
         * The type comes from the parameter types through firstNotNullType, the same rule IsNull
         * uses.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.firstNotNullType(node)
    }
}
