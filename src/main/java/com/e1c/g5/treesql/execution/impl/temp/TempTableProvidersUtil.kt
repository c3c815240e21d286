/*
 * Builds view and view-mapping providers that layer temp tables and external connections over a
 * base provider. The open temp-table scope ids of a scope are collected first, with included
 * scopes before the scope itself. That id list feeds a TempTableViewProvider and a
 * TempTableViewMappingProvider, which sit between the base provider and the external one inside
 * compound providers. The id list is taken once per call, so scopes that close afterwards stay in
 * it.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.CompoundViewMappingProvider
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.impl.CompoundViewProvider
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope

/**
 * Computes the scope list once and shares it, so both returned providers search the same scopes in
 * the same order.
 */
fun getTransientProviders(
		baseViewProvider: IViewProvider,
		baseViewMappingProvider: IViewMappingProvider,
		tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		tempTablesScope: ITreeSqlTempTablesScope,
		externalConnectionsManager: IExternalConnectionsManagerBase):
			Pair<IViewProvider, IViewMappingProvider> {
	val tempTableScopes = getTempTableScopes(tempTablesScope)

	val viewProvider = getTransientViewProvider(
			baseViewProvider,
			tempTablesManagerInternal,
			externalConnectionsManager,
			tempTableScopes)

	val viewMappingProvider = getTransientViewMappingProvider(
			baseViewMappingProvider,
			tempTablesManagerInternal,
			externalConnectionsManager,
			tempTableScopes)

	return viewProvider to viewMappingProvider
}

/**
 * Works like getTransientProviders but builds only the view side, and recomputes the scope list on
 * each call.
 */
fun getTransientViewProvider(
		baseViewProvider: IViewProvider,
		tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		tempTablesScope: ITreeSqlTempTablesScope,
		externalConnectionsManager: IExternalConnectionsManagerBase):
			IViewProvider {
	val tempTableScopes = getTempTableScopes(tempTablesScope)
	return getTransientViewProvider(
			baseViewProvider,
			tempTablesManagerInternal,
			externalConnectionsManager,
			tempTableScopes)
}


fun getTransientViewMappingProvider(
		baseViewMappingProvider: IViewMappingProvider,
		tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		tempTablesScope: ITreeSqlTempTablesScope,
		externalConnectionsManager: IExternalConnectionsManagerBase):
			IViewMappingProvider {
	val tempTableScopes = getTempTableScopes(tempTablesScope)
	return getTransientViewMappingProvider(
			baseViewMappingProvider,
			tempTablesManagerInternal,
			externalConnectionsManager,
			tempTableScopes)
}

/**
 * Order matters for mapping lookup: included scopes come first, then the scope itself, and closed
 * ones are dropped. For example, included scopes 3 (closed) and 5 with own id 7 give [5, 7].
 */
private fun getTempTableScopes(tempTablesScope: ITreeSqlTempTablesScope): List<Int> {
	return (tempTablesScope.includedScopes.asSequence() + sequenceOf(tempTablesScope))
			.filter { !it.isClosed() }
			.map { it.scopeId }.toList()
}

private fun getTransientViewProvider(
		baseViewProvider: IViewProvider,
		tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		externalConnectionsManager: IExternalConnectionsManagerBase,
		tempTableScopes: List<Int>):
			IViewProvider {
	// Providers are passed in the order base, temp tables, external.
	return CompoundViewProvider(arrayOf(
			baseViewProvider,
			TempTableViewProvider(tempTablesManagerInternal, tempTableScopes),
			ExternalViewProvider(externalConnectionsManager)))
}

private fun getTransientViewMappingProvider(
		baseViewMappingProvider: IViewMappingProvider,
		tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
		externalConnectionsManager: IExternalConnectionsManagerBase,
		tempTableScopes: List<Int>):
			IViewMappingProvider {
	return CompoundViewMappingProvider(arrayOf(
			baseViewMappingProvider,
			TempTableViewMappingProvider(tempTablesManagerInternal, tempTableScopes),
			ExternalViewMappingProvider(externalConnectionsManager)))

}
