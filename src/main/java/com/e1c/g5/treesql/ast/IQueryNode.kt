package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A node of a TreeSQL syntax tree.
 *
 * A node has at most one parent; a node that is to become the child of another one must first be detached
 * ([withoutParent]). A sealed node (and, after [sealDeep], its whole subtree) can no longer be changed, so it can be
 * shared, for example through a cache of parsed statements.
 */
interface IQueryNode : IDeepCopyable {
    /**
     * The node that holds this one as a child; `null` for a root or a detached node.
     */
    val parent: IQueryNode?

    /**
     * The place of the node in the query text; [TextPosition.EMPTY] for a node that was not parsed.
     */
    val position: TextPosition

    /**
     * Whether the node can no longer be changed.
     */
    val isSealed: Boolean

    /**
     * The direct children of the node, in the order of the text.
     */
    val childNodes: List<IQueryNode>

    /**
     * Makes the node read-only (the node only, not its children).
     */
    fun seal()

    /**
     * Makes [parent] the parent of this node.
     *
     * @throws IllegalStateException if the node already has another parent
     */
    fun attachTo(parent: IQueryNode)

    /**
     * Clears the parent of this node.
     */
    fun detach()

    /**
     * Calls the method of [visitor] for the kind of this node.
     */
    fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R

    /**
     * Narrowed so that a copy of a node is typed as a node. With keepPosition set, each copy takes
     * over the text position of its original; otherwise the copy keeps the default position.
     */
    override fun deepCopyRaw(keepPosition: Boolean): IQueryNode
}
