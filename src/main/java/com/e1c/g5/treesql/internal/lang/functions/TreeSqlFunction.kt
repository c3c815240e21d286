package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression

/**
 * The definition of a TreeSQL function: its name, its parameters and how the type of its result is computed.
 */
abstract class TreeSqlFunction(
    /** The name of the function, as function nodes carry it. */
    val name: String,
    /** The parameters of the function. */
    val signature: FunctionSignature
) {
    /**
     * The type of the result of the function call [node].
     */
    abstract fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain

    /**
     * Messages and debug output that show a function therefore show its name.
     */
    override fun toString(): String = name
}
