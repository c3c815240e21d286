package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A call of a TreeSQL function. Each function has its own subclass and [description]; a node is made blank by the
 * description ([FunctionExpressionDescriptionBase.createBlank]) and then given its name and parameters by [init].
 */
open class FunctionExpression(description: FunctionExpressionDescriptionBase) : QueryNodeBase(), IExpression {
    /**
     * The description of the function kind, shared by all its nodes.
     */
    open val description: FunctionExpressionDescriptionBase = description

    /**
     * The name of the function; empty until [init].
     */
    var name: String = ""
        private set

    /**
     * The parameters, in order.
     */
    val parameters: MutableList<IExpression> = childList()

    /**
     * Gives the node its function [name] and [parameters] (which must have no parent).
     */
    fun init(name: String, parameters: List<IExpression>) {
        // Checked here because the private name setter does not check the seal.
        checkNotSealed()
        this.name = name
        // clear detaches the previous parameters, so a second init replaces them rather than
        // appending.
        this.parameters.clear()
        this.parameters.addAll(parameters)
    }

    override val childNodes: List<IQueryNode>
        get() = parameters

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitFunctionExpression(this, param)

    /**
     * A copy made by the description, so it is of the same subclass.
     */
    override fun deepCopyRaw(keepPosition: Boolean): FunctionExpression {
        // The description builds the node, so the copy has the same subclass; calling the
        // constructor here would give a plain FunctionExpression.
        val copy = description.createBlank()
        copy.init(name, copyChildren(parameters, keepPosition))
        return withPositionOf(copy, keepPosition)
    }
}
