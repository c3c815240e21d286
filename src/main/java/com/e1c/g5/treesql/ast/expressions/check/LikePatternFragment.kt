package com.e1c.g5.treesql.ast.expressions.check

/**
 * One piece of a LIKE pattern, as the pattern is split when its text is known.
 */
sealed class LikePatternFragment {
    /**
     * `%`: any number of any characters.
     */
    object AnyChars : LikePatternFragment() {
        /**
         * A plain object gets no generated toString, so its name is given here to match the data
         * classes, e.g. Literal(data=ab).
         */
        override fun toString(): String = "AnyChars"
    }

    /**
     * `_`: exactly one character.
     */
    object OneChar : LikePatternFragment() {
        /**
         * A fixed name, as for AnyChars.
         */
        override fun toString(): String = "OneChar"
    }

    /**
     * Characters that must appear as they are.
     */
    data class Literal(val data: String) : LikePatternFragment()

    /**
     * `[...]` or `[^...]`: one character that is one of [chars] (or, when [excluding], none of them).
     */
    data class Enumeration(val chars: String, val excluding: Boolean) : LikePatternFragment()
}
