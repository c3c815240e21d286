/*
 * Bulk insert, whole-view replacement and bulk reading of rows, each row an array of values.
 */
package com.e1c.g5.treesql.execution.bulk

import com.e1c.g5.datalayer.misc.LongName

interface IBulkExecutor {
	fun insert(viewName: LongName, data: Iterator<Array<Any?>>)
	fun replaceViewData(viewName: LongName, data: Iterator<Array<Any?>>)

	fun select(viewName: LongName): IBulkRowIterator
}
