package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment

/**
 * The fragments of the LIKE [pattern]: `%` any characters, `_` one character, `[...]` / `[^...]` one of (or none
 * of) the characters; [escape] makes the next character literal.
 */
fun parseLikePattern(pattern: String, escape: Char?): List<LikePatternFragment> {
    val fragments = ArrayList<LikePatternFragment>()
    val literal = StringBuilder()
    fun add(fragment: LikePatternFragment) {
        // A pending literal is flushed first, so the fragments keep the order of the pattern.
        if (literal.isNotEmpty()) fragments += LikePatternFragment.Literal(literal.toString()).also { literal.clear() }
        fragments += fragment
    }
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i++]
        when {
            // An escape as the last character has nothing to escape and falls through to the
            // branches below.
            c == escape && i < pattern.length -> literal.append(pattern[i++])
            c == '%' -> add(LikePatternFragment.AnyChars)
            c == '_' -> add(LikePatternFragment.OneChar)
            // The ']' must come after at least one character. A '[' with no later ']', or followed
            // at once by ']', stays literal. Example: "a[bc]d" gives Literal "a", Enumeration
            // "bc", Literal "d".
            c == '[' && pattern.indexOf(']', i) > i -> {
                val end = pattern.indexOf(']', i)
                val excluding = pattern[i] == '^'
                add(LikePatternFragment.Enumeration(pattern.substring(if (excluding) i + 1 else i, end), excluding))
                i = end + 1
            }
            else -> literal.append(c)
        }
    }
    // A literal at the end of the pattern is not flushed by add, so it is added here.
    if (literal.isNotEmpty()) fragments += LikePatternFragment.Literal(literal.toString())
    return fragments
}

/** Turns a LIKE pattern value into its fragments, with the escape character [escape]. */
data class LikePatternParser(val escape: Char?) : SingleValueTransformer() {
    /**
     * Values that are not strings, including null, become null.
     */
    override fun transform(value: Any?): Any? = (value as? String)?.let { parseLikePattern(it, escape) }
}
