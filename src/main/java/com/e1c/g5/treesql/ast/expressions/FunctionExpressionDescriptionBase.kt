package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNodeDescription

/**
 * The description of one kind of [FunctionExpression] (usually the companion object of its class).
 */
abstract class FunctionExpressionDescriptionBase : IQueryNodeDescription {
    /**
     * A new node of this kind without name and parameters, to be filled by [FunctionExpression.init].
     */
    abstract fun createBlank(): FunctionExpression
}
