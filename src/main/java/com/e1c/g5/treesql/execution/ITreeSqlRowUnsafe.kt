package com.e1c.g5.treesql.execution

/**
 * Represents access to unsafe underlying values in a data row.
 */
interface ITreeSqlRowUnsafe {
    /**
     * Returns the values of the row.
     */
    fun getValues(): Array<Any>
}
