package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A call of a DBMS function given by its name in the SQL text, e.g. `dbo.STRING_TO_CS2(x)`, whose result has the
 * types [resultType].
 */
class DbArbitraryFunctionExpression(
    name: String,
    arguments: List<IExpression>,
    resultType: TypeMirrorDomain,
) : QueryNodeBase(), IExpression {
    /**
     * The name of the function as written in SQL.
     */
    val name: String = name

    /**
     * The arguments, in order.
     */
    val arguments: MutableList<IExpression> = childList(arguments)

    /**
     * The types of the result.
     */
    val resultType: TypeMirrorDomain = resultType

    /**
     * The children are the arguments list itself; name and resultType are plain values.
     */
    override val childNodes: List<IQueryNode>
        get() = arguments

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbArbitraryFunction(this, param)

    /**
     * name and resultType go to the copy unchanged; each argument is copied, in order, so the copy
     * calls the same function with the same argument positions.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbArbitraryFunctionExpression = withPositionOf(
        DbArbitraryFunctionExpression(name, copyChildren(arguments, keepPosition), resultType),
        keepPosition,
    )
}
