package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Computes expressions that do not depend on table data.
 */
interface IConstComputer {
    /**
     * Computes [expression]; with [useParameterValues] the values of its parameters are taken
     * from the computer's parameter values, otherwise an expression with parameters is not
     * computed.
     */
    fun compute(expression: IExpression, useParameterValues: Boolean): ComputationResult
}
