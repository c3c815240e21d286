package com.e1c.g5.treesql.customsource

/**
 * Services for the value-based sources of a query (sources whose rows are given as a parameter
 * value), handed in by the caller of a query.
 */
interface IValueBasedSourceServices
