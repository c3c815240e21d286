/*
 * Runs bulk writes and reads against one named table view by resolving the view, checking that the
 * connection is open and then delegating to a freshly built worker. Inserts and replacements share
 * one path that differs only in the unsafe flag handed to BulkInserter, while reads go through
 * BulkSelector. One BaseValueSlicer is built at construction and reused by every insert. A
 * RowSlicer and a BulkInserter are created on each call for the requested view.
 */
package com.e1c.g5.treesql.execution.bulk.impl

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.execution.bulk.IBulkExecutor
import com.e1c.g5.treesql.execution.bulk.IBulkRowIterator
import com.e1c.g5.treesql.execution.impl.BaseValueSlicer
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReaderFactory
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.IG5Type

internal class BulkExecutor(
	private val connectionManager: TreeSqlConnectionManager,
	private val conversionsProvider: IDBMSSpecificConversionsProvider,
	private val databaseType: DatabaseType,
	private val typesMapping: ITypesMapping,
	private val viewProvider: IViewProvider,
	private val viewMappingProvider: IViewMappingProvider,
	private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	converterProvider: IValueDbConverterProvider,
	dbTypeRegistry: IDbTypeRegistry,
	private val rowReaderFactory: ITreeSqlRowReaderFactory
) : IBulkExecutor
{
	// Built once per executor and shared by the RowSlicer of every insert call.
	private val baseValueSlicer = BaseValueSlicer(
		typesMapping, typeMirrorRegistry.typeMap,
		converterProvider,
		dbTypeRegistry
	)

	override fun insert(viewName: LongName, data: Iterator<Array<Any?>>) =
		insertInt(false, viewName, data)

	override fun replaceViewData(viewName: LongName, data: Iterator<Array<Any?>>) =
		insertInt(true, viewName, data)

	// unsafe is false for insert and true for replaceViewData; BulkInserter uses it to decide
	// whether the table is cleared first, and also passes it on to bulkInsert.
	private fun insertInt(unsafe: Boolean, viewName: LongName, data: Iterator<Array<Any?>>) {
		val view = getView(viewName)
		// The view is resolved before this check, so a view that is not a table view is rejected
		// before the connection state is looked at.
		connectionManager.checkNotClosed()
		val rowSlicer = RowSlicer(baseValueSlicer, viewMappingProvider, view)
		val inserter = BulkInserter(
			rowSlicer, viewMappingProvider, typesMapping,
			typeMirrorRegistry, conversionsProvider,
			connectionManager, view
		)
		inserter.insert(data = data, unsafe = unsafe)
	}

	// The returned iterator is Closeable, so callers should close it once they stop reading.
	override fun select(viewName: LongName): com.e1c.g5.treesql.execution.bulk.IBulkRowIterator {
		val view = getView(viewName)
		connectionManager.checkNotClosed()
		val selector = BulkSelector(
			viewMappingProvider, typeMirrorRegistry, rowReaderFactory,
			connectionManager, view
		)
		return selector.select()
	}

	private fun getView(viewName: LongName): ITableView {
		val view = viewProvider.getView(viewName)
		// A null view also fails the is-check, so it ends in the same IllegalStateException as a
		// view of another kind.
		if (view !is ITableView)
			throw IllegalStateException("Bulk operations supported only for ITableView instances")
		return view
	}

}
