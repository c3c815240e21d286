package com.e1c.g5.treesql.lang

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.IQueryNode

/**
 * The validation error [message] at the place of [node] in the query text.
 */
fun createValidationException(node: IQueryNode, message: String): TreeSqlValidationException =
    TreeSqlValidationException(node.position, message)
