package com.e1c.g5.datalayer.misc

/**
 * A statement is not valid (syntax, names, types, kind of statement); found before anything runs, so
 * it leaves the transaction as it is.
 *
 * @property position where in the text the problem is; [TextPosition.EMPTY] when it has no place
 */
open class TreeSqlValidationException(
    val position: TextPosition,
    message: String
) : RuntimeException(message)
