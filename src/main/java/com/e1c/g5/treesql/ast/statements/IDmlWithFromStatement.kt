package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * A DML statement that names its target table and may take further tables in a FROM list and a WHERE condition:
 * UPDATE and DELETE.
 */
interface IDmlWithFromStatement : IDmlStatement {
    /**
     * The table that is changed.
     */
    var target: NamedFromListItem

    /**
     * The further tables of the FROM part; empty when there is none.
     */
    val fromList: MutableList<IFromListItem>

    /**
     * The WHERE condition, if any.
     */
    var where: IExpression?
}
