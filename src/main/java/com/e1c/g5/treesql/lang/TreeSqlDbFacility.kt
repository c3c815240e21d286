package com.e1c.g5.treesql.lang

/**
 * The DB level of the language: turns sliced statements into SQL text of a dialect, with their values as bound
 * parameters.
 */
class TreeSqlDbFacility {
    /**
     * The state of the DB-level processing of one statement.
     */
    class Context(
        /** The facility the statement is processed by. */
        val facility: TreeSqlDbFacility
    )
}
