package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ParameterType
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.cursor.CursorDirection
import com.e1c.g5.treesql.cursor.OrderItem

/**
 * Provides assistance methods.
 */
interface ITreeSqlExecutorUtils {
    /**
     * Extend [sourceOrder] list with columns specified in [sourceSelect] but not mentioned in the [sourceOrder].
     *
     * @param sourceSelect query specification-like object to provide fields for ordering.
     * @param sourceOrder initial order list.
     * @return extended order list ([sourceOrder] combined with fields names from [sourceSelect]).
     */
    fun expandAutoOrder(sourceSelect: SelectStatement, sourceOrder: List<OrderItem>): List<OrderItem>

    /**
     * Build boolean expression pattern as list of term constituents to build expression in caller's terms.
     *
     * @param order order list.
     * @param currentValues current position
     * @param direction direction the method creates condition for.
     * @param includeCurrent if current position should be included or excluded from the result.
     * @return sequence of terms of OR2 expression.
     */
    fun createCursorCondition(
        order: List<OrderItem>,
        currentValues: List<ConstantExpression>,
        direction: CursorDirection,
        includeCurrent: Boolean
    ): List<IExpression>

    /**
     * Extract query's variable list and deduce their types.
     *
     * Parameters types are deduced based on their use as operands of operators.
     *
     * @param query query to analyze.
     * @return map of parameter name to type inferred from its usage contexts.
     */
    fun deduceParameterTypes(query: String): Map<ShortName, ParameterType>
}
