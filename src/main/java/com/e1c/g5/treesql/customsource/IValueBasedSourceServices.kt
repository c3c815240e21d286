package com.e1c.g5.treesql.customsource

/**
 * Services for the value-based sources of a query (sources whose rows are given as a parameter
 * value), handed in by the caller of a query.
 */
interface IValueBasedSourceServices {
    /** The fields of the value-based source whose rows are [value], the value of its parameter. */
    fun getFields(value: Any?): List<ValueBasedSourceField>

    /** The rows of [value]: per row, the values of the fields [getFields] gives, in their order. */
    fun getRows(value: Any?): List<List<Any?>>
}
