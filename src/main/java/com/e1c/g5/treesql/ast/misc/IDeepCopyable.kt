package com.e1c.g5.treesql.ast.misc

/**
 * An object that can make a deep copy of itself: a copy that shares no mutable part with the original.
 */
interface IDeepCopyable {
    /**
     * Makes a deep copy. The copy has no parent and is not sealed.
     *
     * @param keepPosition whether the copy keeps the text positions of the original nodes;
     * otherwise they are left empty.
     */
    fun deepCopyRaw(keepPosition: Boolean): IDeepCopyable
}

/**
 * Makes a deep copy of the receiver that keeps its text positions, typed as the receiver.
 */
@Suppress("UNCHECKED_CAST")
fun <T : IDeepCopyable> T.deepCopy(): T = deepCopyRaw(true) as T
