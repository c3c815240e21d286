package com.e1c.g5.treesql.ast

import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The root of a parsed text: the statements of the text, in order.
 */
class Batch(statements: List<IStatement>) : QueryNodeBase() {
    /**
     * The statements, in the order of the text.
     */
    val statements: MutableList<IStatement> = childList(statements)

    override val childNodes: List<IQueryNode>
        get() = statements

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitBatch(this, param)

    /**
     * The copied statements have no parent, so the new batch can adopt them; the original
     * statements stay children of this batch.
     */
    override fun deepCopyRaw(keepPosition: Boolean): Batch =
        withPositionOf(Batch(copyChildren(statements, keepPosition)), keepPosition)
}
