package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * Makes the file engine (DBENG8) compare strings as the type system says: case-insensitive
 * string operands of comparisons, LIKE and ordering are wrapped so the engine ignores case.
 */
internal object DbEngCaseSensitivityFixer {
    /**
     * Fixes [node] and the nodes below it in place.
     */
    fun visit(node: IQueryNode, dependencies: ISlicedPostprocessorDependencies) {
        TODO("issue 6: case-sensitivity rewrite of string comparisons for DBENG8")
    }
}
