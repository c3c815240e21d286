package com.e1c.g5.treesql.ast.expressions.dbms.pg

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The PostgreSQL function `jsonb_build_object(key1, value1, ...)`: the [keys] and their [values], position by
 * position.
 */
class DbJsonbBuildObjectExpression(keys: List<String>, values: List<IExpression>) : QueryNodeBase(), IExpression {
    /**
     * This init block is declared before the properties, so it runs before childList adopts any
     * value.
     */
    init {
        // Keys and values pair by index: two keys with one value throw IllegalArgumentException;
        // two empty lists pass.
        require(keys.size == values.size) { "Each element of a JSONB object needs one key and one value" }
    }

    /**
     * The keys, in order.
     */
    val keys: List<String> = keys.toList()

    /**
     * The values, in the order of [keys].
     */
    val values: MutableList<IExpression> = childList(values)

    /**
     * Only the values are children; the keys are strings.
     */
    override val childNodes: List<IQueryNode>
        get() = values

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbJsonbBuildObjectExpression(this, param)

    /**
     * keys go on as they are; the values are copied in order, so each still pairs with its key.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbJsonbBuildObjectExpression =
        withPositionOf(DbJsonbBuildObjectExpression(keys, copyChildren(values, keepPosition)), keepPosition)
}
