package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * Checks that a tree is a valid TreeSQL statement.
 */
interface IAstValidator {
    /**
     * Checks [node] and its subtree.
     *
     * @throws com.e1c.g5.datalayer.misc.TreeSqlValidationException at the first error found
     */
    fun validate(node: IQueryNode)
}
