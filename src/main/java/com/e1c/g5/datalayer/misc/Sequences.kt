package com.e1c.g5.datalayer.misc

/**
 * Pairs the elements of two sequences of the same length by position; unlike `zip`, a length
 * mismatch is an error (thrown when the shorter sequence ends) rather than a silent cut.
 */
fun <A, B> Sequence<A>.zipAll(other: Sequence<B>): Sequence<Pair<A, B>> = sequence {
    // Lazy: a length mismatch throws only while the result is iterated, after every earlier pair
    // was yielded.
    val first = this@zipAll.iterator()
    val second = other.iterator()
    while (first.hasNext()) {
        // Checked before next(), so a short second sequence fails with this message.
        require(second.hasNext()) { "The second sequence is shorter than the first" }
        yield(first.next() to second.next())
    }
    // Runs after the first sequence ends, so any extra element in the second sequence is an error.
    require(!second.hasNext()) { "The second sequence is longer than the first" }
}
