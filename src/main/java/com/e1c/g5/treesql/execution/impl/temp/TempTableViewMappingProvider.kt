/*
 * Resolves a temp-table name to its view mapping by searching the given scope ids in order.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName

class TempTableViewMappingProvider(
		private val tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		private val tempTableScopes: List<Int>)
			: IViewMappingProvider {
	init {
		// Negative scope ids fail with IllegalArgumentException.
		require(tempTableScopes.all { it >= 0 } )
	}

	override fun findMapping(name: LongName): ViewMapping? {
		val iterator = tempTableScopes.iterator()
		while (iterator.hasNext()) {
			val scopeId = iterator.next()
			val mappings = tempTablesManagerInternal.getScopeMappings(scopeId)
			// The first scope holding the name wins, and no match yields null.
			mappings[name]?.let { return it }
		}
		return null
	}
}
