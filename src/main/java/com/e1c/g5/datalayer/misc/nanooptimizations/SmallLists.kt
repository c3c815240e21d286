package com.e1c.g5.datalayer.misc.nanooptimizations

/**
 * Returns an equal list that takes less memory when it is short: the shared empty list for no
 * elements, a singleton list for one, and the list itself otherwise.
 */
fun <T> List<T>.optimizeSmallList(): List<T> = when (size) {
    // A shared empty list holds no storage of its own.
    0 -> emptyList()
    // A new singleton list, no longer tied to the receiver.
    1 -> listOf(this[0])
    else -> this
}
