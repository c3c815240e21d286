package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.withoutParent

/**
 * Puts [new] in the place of this node in [parent] (by default its own): in the node-valued property that holds it
 * (through its setter, which keeps the parents in order) or in the list of children that holds it. A rewrite that has
 * detached this node still finds it in the parent it names.
 */
fun IQueryNode.replaceWith(new: IQueryNode, parent: IQueryNode = checkNotNull(this.parent) { "A root node is not replaced" }) {
    // The new node is detached first so that the parent's setter or list can adopt it.
    val node = new.withoutParent()
    var type: Class<*>? = parent.javaClass
    // declaredFields leaves out inherited fields, so each superclass is searched in turn.
    while (type != null) {
        for (field in type.declaredFields) {
            field.isAccessible = true
            val value = field.get(parent)
            if (value === this) {
                // The setter is found by name and by the exact field type. Example: the field
                // `operand` calls the public `setOperand`.
                type.getMethod("set" + field.name.replaceFirstChar(Char::uppercaseChar), field.type).invoke(parent, node)
                return
            }
            // Nodes are compared by identity, so a node that is equal but distinct is never the
            // one replaced.
            val index = (value as? MutableList<*>)?.indexOfFirst { it === this } ?: -1
            if (index >= 0) {
                // A list slot is overwritten directly, with no setter involved.
                @Suppress("UNCHECKED_CAST")
                return run { (value as MutableList<IQueryNode>)[index] = node }
            }
        }
        type = type.superclass
    }
    error("${parent.javaClass.simpleName} does not hold ${javaClass.simpleName}")
}
