package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.withoutParent

/**
 * Puts [new] in the place of this node in its parent (the property or list element that holds it).
 */
fun IQueryNode.replaceWith(new: IQueryNode) {
    val parent = checkNotNull(parent) { "A root node is not replaced" }
    val node = new.withoutParent()
    for (getter in parent.javaClass.methods) {
        if (getter.parameterCount != 0 || !getter.name.startsWith("get") || getter.name == "getChildNodes") continue
        val value = getter.invoke(parent)
        if (value === this) {
            parent.javaClass.getMethod("set" + getter.name.substring(3), getter.returnType).invoke(parent, node)
            return
        }
        if (value is MutableList<*>) {
            val index = value.indexOfFirst { it === this }
            @Suppress("UNCHECKED_CAST")
            if (index >= 0) return run { (value as MutableList<Any>)[index] = node }
        }
    }
    error("${parent.javaClass.simpleName} does not hold ${javaClass.simpleName}")
}
