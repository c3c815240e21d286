package com.e1c.g5.treesql.ast

import com.e1c.g5.treesql.ast.misc.deepCopy

/**
 * The node and all its descendants, depth first, parents before their children.
 */
fun IQueryNode.nodeSequence(): Sequence<IQueryNode> = sequence {
    val stack = ArrayDeque<IQueryNode>()
    stack.addLast(this@nodeSequence)
    while (stack.isNotEmpty()) {
        val node = stack.removeLast()
        yield(node)
        val children = node.childNodes
        // Children are pushed last to first, so the first child is popped next and the sequence
        // follows text order. An explicit stack is used instead of recursion.
        for (i in children.indices.reversed()) {
            stack.addLast(children[i])
        }
    }
}

/**
 * Seals the node and its whole subtree, and returns the node.
 */
fun <T : IQueryNode> T.sealDeep(): T {
    nodeSequence().forEach { it.seal() }
    return this
}

/**
 * The node free of its parent, ready to become the child of another node: the node itself, detached from its
 * parent, or, when the node is sealed (shared), a deep copy of it.
 */
fun <T : IQueryNode> T.withoutParent(): T {
    // A sealed node may be shared, so it is copied instead of detached. Callers must use the
    // returned node, not the receiver.
    if (isSealed) {
        return deepCopy()
    }
    detach()
    return this
}
