package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * A row-level restriction of a view: only the rows for which [predicate] holds may be read.
 */
class ProtectionPredicate(
    /** The condition over the fields of the view. */
    val predicate: IExpression
)
