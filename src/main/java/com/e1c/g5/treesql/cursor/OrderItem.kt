package com.e1c.g5.treesql.cursor

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection

/**
 * An item of the order a cursor moves along: an expression and its direction.
 */
data class OrderItem(val expression: IExpression, val direction: OrderDirection)
