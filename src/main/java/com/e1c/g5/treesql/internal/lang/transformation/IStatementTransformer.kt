package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.ast.statements.IStatement

/**
 * Rewrites a statement in place (for example, resolves names and expands shorthand forms).
 */
interface IStatementTransformer {
    /**
     * Rewrites [statement] in place.
     */
    fun transform(statement: IStatement)
}
