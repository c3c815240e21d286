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
 * The size in bytes of a string or binary value.
 */
class ByteSizeFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    /**
     * Every node shares the one Definition object.
     */
    override val definition: TreeSqlFunction
        get() = Definition

    /**
     * The size of [operand], stored as the only parameter.
     */
    constructor(operand: IExpression) : this(Description) {
        // The list must be mutable because the base keeps it as the node's parameters.
        init(definition.name, mutableListOf(operand))
    }

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * A blank node skips init: it gets no name and no parameters here.
         */
        override fun createBlank(): FunctionExpression = ByteSizeFunctionExpression(this)
    }

    /** The definition of the function ByteSize. */
    private object Definition : TreeSqlFunction("ByteSize", FunctionSignature(listOf("operand"))) {
        /**
         * The result is always an integer type from integerResult with 10, whatever the operand's
         * type, length or nullability.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            dependencies.integerResult(node, 10)
    }
}
