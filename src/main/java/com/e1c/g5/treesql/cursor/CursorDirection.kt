package com.e1c.g5.treesql.cursor

/**
 * The direction a cursor moves in from its current row.
 */
enum class CursorDirection {
    /** Towards the rows after the current one, in the order. */
    Forward,

    /** Towards the rows before the current one, in the order. */
    Backward,
}
