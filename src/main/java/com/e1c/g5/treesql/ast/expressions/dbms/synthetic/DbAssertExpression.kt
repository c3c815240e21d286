package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A check made while the statement runs: true when [predicate] holds, otherwise the statement fails with [message].
 */
class DbAssertExpression(predicate: IExpression, message: String) : QueryNodeBase(), IExpression {
    /**
     * The condition that must hold.
     */
    var predicate: IExpression = adopt(predicate)
        set(value) {
            // The setter goes through replaceChild, as the initializer goes through adopt, so a
            // new predicate is handled like any child and is not just stored.
            field = replaceChild(field, value)
        }

    /**
     * The message of the failure.
     */
    val message: String = message

    /**
     * Only the predicate is a child. The message is a plain string, not a node, so no visitor
     * reaches it.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(predicate)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbAssertExpression(this, param)

    /**
     * The message string goes to the copy as it is. Only the predicate subtree is copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbAssertExpression =
        withPositionOf(DbAssertExpression(copyChild(predicate, keepPosition), message), keepPosition)
}
