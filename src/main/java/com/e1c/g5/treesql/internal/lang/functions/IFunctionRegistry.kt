package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase

/**
 * The TreeSQL functions a statement may call, by name.
 */
interface IFunctionRegistry {
    /** The description of the nodes of the function named [name] (in any case); `null` when there is none. */
    fun findFunction(name: String): FunctionExpressionDescriptionBase?
}
