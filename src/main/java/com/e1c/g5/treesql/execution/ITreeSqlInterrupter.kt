package com.e1c.g5.treesql.execution

/**
 * Interface for the objects that interrupt current connection statements.
 */
interface ITreeSqlInterrupter {
    /**
     * Interrupts all current connection statements.
     */
    fun interruptAllQueries()
}
