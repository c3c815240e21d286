package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase

/**
 * Base of the function nodes of one particular function: the node knows the [TreeSqlFunction] it calls.
 */
abstract class SpecificFunctionExpressionBase(description: FunctionExpressionDescriptionBase) :
    FunctionExpression(description) {
    /**
     * The function this node calls.
     */
    abstract val definition: TreeSqlFunction
}
