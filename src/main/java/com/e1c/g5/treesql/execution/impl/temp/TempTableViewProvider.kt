/*
 * Exposes the temp tables of the given scope ids as views. Name lookup and listing walk every
 * scope and gather all matches, while lookup by reference type is not supported.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.utils.QNames

class TempTableViewProvider(
		private val tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		private val tempTableScopes: List<Int>): IViewProvider {

	init {
		require(tempTableScopes.all { it >= 0 } )
	}

	/**
	 * Unlike the mapping provider, this keeps every matching view from every scope rather than
	 * stopping at the first.
	 */
	override fun findView(ownerName: QNames?, name: LongName): List<INamedView> {
		val result = ArrayList<INamedView> ()
		tempTableScopes.forEach { scopeId ->
			val scopeViews = tempTablesManagerInternal.getScopeViews(scopeId)
			scopeViews.values.forEach { view ->
				if (view.nameFits(ownerName, name)) {
					result.add(view)
				}
			}
		}
		return result
	}

	override fun findView(type: IReferenceType): IReferenceView? {
		// Temp tables are never found by reference type.
		return null
	}

	override fun getAllViews(): List<INamedView> {
		val result = ArrayList<INamedView> ()
		tempTableScopes.forEach { scopeId ->
			result.addAll(tempTablesManagerInternal.getScopeViews(scopeId).values)
		}
		return result
	}
}
