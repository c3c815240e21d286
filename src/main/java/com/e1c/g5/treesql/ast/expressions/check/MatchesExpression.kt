package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * Whether the string [check] matches the regular expression [pattern] (does not match, when [inverted]); made of a
 * LIKE for the DBMSs that match regular expressions.
 */
class MatchesExpression(check: IExpression, pattern: IExpression, inverted: Boolean = false) :
    QueryNodeBase(), IExpression {
    /**
     * The string matched.
     */
    var check: IExpression = adopt(check)
        set(value) {
            // Both check and pattern are set through replaceChild, never assigned directly.
            field = replaceChild(field, value)
        }

    /**
     * The regular expression.
     */
    var pattern: IExpression = adopt(pattern)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Whether the result is negated.
     */
    val inverted: Boolean = inverted

    /**
     * check comes before pattern in childNodes; inverted is a flag, not a child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(check, pattern)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitMatchesExpression(this, param)

    /**
     * Both operands are copied; inverted is passed on unchanged, so a negated match stays negated.
     */
    override fun deepCopyRaw(keepPosition: Boolean): MatchesExpression = withPositionOf(
        MatchesExpression(copyChild(check, keepPosition), copyChild(pattern, keepPosition), inverted),
        keepPosition,
    )
}
