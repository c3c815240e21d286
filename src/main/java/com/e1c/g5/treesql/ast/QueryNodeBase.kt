package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition

/**
 * Base of the AST node classes: keeps the parent, the text position and the sealed flag, and offers the helpers that
 * keep the parents of children in order when children are set.
 */
abstract class QueryNodeBase : IQueryNode {
    private var parentNode: IQueryNode? = null
    private var sealed = false

    final override val parent: IQueryNode?
        get() = parentNode

    override var position: TextPosition = TextPosition.EMPTY
        set(value) {
            // Positions are set on fresh copies by withPositionOf, before any sealing.
            checkNotSealed()
            field = value
        }

    final override val isSealed: Boolean
        get() = sealed

    override fun seal() {
        sealed = true
    }

    override fun attachTo(parent: IQueryNode) {
        val current = parentNode
        // Attaching again to the same parent is allowed. Any other parent throws, so a node must
        // be detached before it is moved.
        check(current == null || current === parent) { "The node already has a parent: ${javaClass.simpleName}" }
        parentNode = parent
    }

    override fun detach() {
        parentNode = null
    }

    /**
     * Throws if the node is sealed; called by the setters of node properties.
     */
    protected fun checkNotSealed() {
        check(!sealed) { "The node is sealed: ${javaClass.simpleName}" }
    }

    /**
     * Makes this node the parent of [child] (if it is not `null`) and returns [child].
     */
    protected fun <T : IQueryNode?> adopt(child: T): T {
        child?.attachTo(this)
        return child
    }

    /**
     * Replaces the child [old] with [new]: detaches [old] if it is still a child of this node and adopts [new].
     * Returns [new]; meant for property setters: `set(value) { field = replaceChild(field, value) }`.
     */
    protected fun <T : IQueryNode?> replaceChild(old: T, new: T): T {
        // Checked first, so a sealed node throws before any parent changes.
        checkNotSealed()
        if (old !== new) {
            // The old child may already have been moved under another node; it is detached only
            // while this node is still its parent.
            if (old != null && old.parent === this) {
                old.detach()
            }
            adopt(new)
        }
        return new
    }

    /**
     * Deep copy of a child (or `null`), typed as the child.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : IQueryNode?> copyChild(child: T, keepPosition: Boolean): T =
        child?.deepCopyRaw(keepPosition) as T

    /**
     * Deep copies of the children in [children].
     */
    protected fun <T : IQueryNode> copyChildren(children: List<T>, keepPosition: Boolean): MutableList<T> =
        children.mapTo(ArrayList(children.size)) { copyChild(it, keepPosition) }

    /**
     * Gives [copy] the position of this node when [keepPosition] is set, and returns [copy].
     */
    protected fun <T : QueryNodeBase> withPositionOf(copy: T, keepPosition: Boolean): T {
        if (keepPosition) {
            // The copy is freshly built and not sealed, so the position setter does not throw.
            copy.position = position
        }
        return copy
    }

    /**
     * A list of children of this node that keeps their parent set: an element added becomes a child of this
     * node, an element removed is detached.
     */
    protected fun <T : IQueryNode> childList(elements: Collection<T> = emptyList()): ChildNodeList<T> =
        ChildNodeList(this, elements)
}

/**
 * A mutable list of the children of [owner]: elements added become children of [owner], elements removed or
 * replaced are detached (if still children of [owner]). Changes are refused once [owner] is sealed.
 */
class ChildNodeList<T : IQueryNode>(private val owner: IQueryNode, elements: Collection<T>) : AbstractMutableList<T>() {
    private val items = ArrayList<T>(elements.size)

    init {
        // Each element goes through add, so it is attached to the owner. An element that already
        // has another parent makes the constructor throw.
        elements.forEach { add(it) }
    }

    override val size: Int
        get() = items.size

    override fun get(index: Int): T = items[index]

    override fun add(index: Int, element: T) {
        checkOwner()
        // Attaching comes before inserting, so if attachTo throws, the list is left unchanged.
        element.attachTo(owner)
        items.add(index, element)
    }

    override fun removeAt(index: Int): T {
        checkOwner()
        val removed = items.removeAt(index)
        // Removed from the list first, then detached, if the owner is still its parent.
        release(removed)
        return removed
    }

    override fun set(index: Int, element: T): T {
        checkOwner()
        val old = items[index]
        // Putting back the element already at this index changes nothing.
        if (old !== element) {
            release(old)
            element.attachTo(owner)
            items[index] = element
        }
        return old
    }

    private fun release(node: T) {
        // A node that has already moved to another parent keeps that parent.
        if (node.parent === owner) {
            node.detach()
        }
    }

    private fun checkOwner() {
        // The list has no seal flag of its own; it follows the seal of its owner.
        check(!owner.isSealed) { "The node is sealed: ${owner.javaClass.simpleName}" }
    }
}
