package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The value of [operand] passed through the in-memory [function]; only evaluated on the DMF source route.
 */
class ComposeExpression(
    operand: IExpression,
    function: (Any?) -> Any?,
    resultType: TypeMirrorDomain,
) : QueryNodeBase(), IExpression {
    /**
     * The value passed to [function].
     */
    var operand: IExpression = adopt(operand)
        set(value) {
            // Set through replaceChild rather than plain assignment.
            field = replaceChild(field, value)
        }

    /**
     * The function applied to the value.
     */
    val function: (Any?) -> Any? = function

    /**
     * The types of the result.
     */
    val resultType: TypeMirrorDomain = resultType

    /**
     * function and resultType are not nodes, so the operand is the only child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(operand)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitComposeExpression(this, param)

    /**
     * The copy gets the same function object, not a copy of it; only the operand subtree is
     * copied.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ComposeExpression =
        withPositionOf(ComposeExpression(copyChild(operand, keepPosition), function, resultType), keepPosition)
}
