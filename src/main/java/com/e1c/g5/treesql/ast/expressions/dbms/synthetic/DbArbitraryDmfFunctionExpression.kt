package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The in-memory [function] applied to the values of [arguments]; only evaluated on the DMF source route.
 */
class DbArbitraryDmfFunctionExpression(
    arguments: List<IExpression>,
    function: (List<Any?>) -> Any?,
    resultType: TypeMirrorDomain,
) : QueryNodeBase(), IExpression {
    /**
     * The arguments, in order.
     */
    val arguments: MutableList<IExpression> = childList(arguments)

    /**
     * The function, given the argument values in order.
     */
    val function: (List<Any?>) -> Any? = function

    /**
     * The types of the result.
     */
    val resultType: TypeMirrorDomain = resultType

    /**
     * The children are the arguments list itself, in the order the function receives their values.
     */
    override val childNodes: List<IQueryNode>
        get() = arguments

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbArbitraryDmfFunctionExpression(this, param)

    /**
     * The same function object and resultType go to the copy; the arguments are copied in order,
     * so the function gets its values in the same positions.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbArbitraryDmfFunctionExpression = withPositionOf(
        DbArbitraryDmfFunctionExpression(copyChildren(arguments, keepPosition), function, resultType),
        keepPosition,
    )
}
