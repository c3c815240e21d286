package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A node of the AST that stands for a value: a field, a constant, a parameter, an operator or a function call.
 */
interface IExpression : IQueryNode {
    /**
     * Narrowed so that a copied expression can be put back where an expression is required.
     */
    override fun deepCopyRaw(keepPosition: Boolean): IExpression
}
