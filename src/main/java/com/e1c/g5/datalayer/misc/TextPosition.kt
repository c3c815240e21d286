package com.e1c.g5.datalayer.misc

/**
 * A place in a query text.
 *
 * @property line 1-based line number; 0 for no position
 * @property column 1-based column number; 0 for no position
 */
data class TextPosition(val line: Int, val column: Int) {
    /**
     * For example "(3, 7)"; EMPTY prints as "(0, 0)".
     */
    override fun toString(): String = "($line, $column)"

    companion object {
        /**
         * The position of something that did not come from a text (e.g. a node built by code).
         */
        @JvmField
        val EMPTY = TextPosition(0, 0)
    }
}
