package com.e1c.g5.datalayer.misc

/**
 * Counts the non-overlapping occurrences of [substring] in this string; an empty [substring] is
 * not allowed.
 */
fun String.occurrenceCount(substring: String): Int {
    // An empty substring is found at every index without moving forward, so the loop would never
    // end.
    require(substring.isNotEmpty())
    var count = 0
    var index = indexOf(substring)
    // The next search starts after the match, so "aaaa".occurrenceCount("aa") is 2, not 3.
    while (index >= 0) {
        count++
        index = indexOf(substring, index + substring.length)
    }
    return count
}
