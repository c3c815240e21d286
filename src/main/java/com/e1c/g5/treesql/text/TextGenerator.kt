package com.e1c.g5.treesql.text

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * Renders an AST back to TreeSQL text into [builder] (for logs, cache keys and rewritten statements).
 */
open class TextGenerator(protected val builder: QueryStringBuilder) {
    /**
     * Writes the text of [node] to the builder.
     */
    open fun generate(node: IQueryNode) {
        TODO("issue 4: TreeSQL text generator")
    }
}
