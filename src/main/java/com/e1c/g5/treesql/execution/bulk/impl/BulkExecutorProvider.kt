/*
 * Creates IBulkExecutor instances that share one connection manager, the same conversion and type
 * services, and one row reader factory. The executors differ only in which view and view-mapping
 * providers they resolve names through. A caller either supplies those two providers directly or
 * passes a temp-table scope, in which case both are derived from the base providers and the
 * temp-tables manager. Every call builds a new executor, and nothing is cached here.
 */
package com.e1c.g5.treesql.execution.bulk.impl

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.execution.FakeExternalConnectionsManager
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.bulk.IBulkExecutor
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReaderFactory
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5.treesql.execution.impl.temp.ITreeSqlTempTablesManagerInternal
import com.e1c.g5.treesql.execution.impl.temp.getTransientProviders
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.IG5Type

class BulkExecutorProvider(
	private val connectionManager: TreeSqlConnectionManager,
	private val conversionsProvider: IDBMSSpecificConversionsProvider,
	private val databaseType: DatabaseType,
	private val typesMapping: ITypesMapping,
	private val baseViewProvider: IViewProvider,
	private val baseViewMappingProvider: IViewMappingProvider,
	private val tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
	private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	private val converterProvider: IValueDbConverterProvider,
	private val dbTypeRegistry: IDbTypeRegistry,
	private val rowReaderFactory: ITreeSqlRowReaderFactory
) {
	/**
	 * Passes the given providers straight to the executor, so names resolve only through them;
	 * databaseType and the other shared services are forwarded unchanged.
	 */
	fun getExecutor(
		viewProvider: IViewProvider, viewMappingProvider: IViewMappingProvider
	): IBulkExecutor = BulkExecutor(
		connectionManager,
		conversionsProvider,
		databaseType,
		typesMapping,
		viewProvider,
		viewMappingProvider,
		typeMirrorRegistry,
		converterProvider,
		dbTypeRegistry,
		rowReaderFactory
	)

	/**
	 * getTransientProviders builds the view and mapping providers from the base providers, the
	 * temp-tables manager and the given scope, with FakeExternalConnectionsManager in place of an
	 * external connections manager; its result is destructured into the view provider and the
	 * mapping provider, in that order.
	 */
	fun getExecutor(tempTablesScope: ITreeSqlTempTablesScope): IBulkExecutor {
		val (viewProvider, viewMappingProvider) = getTransientProviders(
			baseViewProvider,
			baseViewMappingProvider,
			tempTablesManagerInternal,
			tempTablesScope,
			FakeExternalConnectionsManager
		)
		return getExecutor(viewProvider, viewMappingProvider)
	}
}
