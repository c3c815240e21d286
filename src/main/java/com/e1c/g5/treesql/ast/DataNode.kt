package com.e1c.g5.treesql.ast

import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A leaf node that carries a plain value (not a node) through the tree.
 *
 * @param TData the type of the value
 */
class DataNode<TData : Any>(value: TData) : QueryNodeBase() {
    /**
     * The value carried.
     */
    var value: TData = value
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The carried value is not a node, so tree walks stop here.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDataNode(this, param)

    /**
     * The copy carries the same value object; only the node is new.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DataNode<TData> = withPositionOf(DataNode(value), keepPosition)
}
