/*
 * Exposes the rows of a database row set as tree-SQL rows that can be iterated once. Both create
 * factories wrap their source in a reader adapter, and constructing the row set registers it with
 * the listener. iterator() lazily builds a generator that advances the reader and translates
 * low-level SQL exceptions into tree-SQL or runtime ones. It then reads and converts every column
 * and yields a TreeSqlRow. close() closes the reader and reports to the listener once, and any
 * later advance fails because the row set is closed.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.source.IRowSet
import com._1c.dmf.sql.ISqlRowSet
import com._1c.dmf.sqlframework.SqlAssertionException
import com._1c.dmf.sqlframework.SqlComputingException
import com._1c.dmf.sqlframework.SqlConnectionException
import com._1c.dmf.sqlframework.SqlDuplicateKeyValueException
import com._1c.dmf.sqlframework.SqlExecutionException
import com._1c.dmf.sqlframework.SqlInvalidTimeZoneException
import com._1c.dmf.sqlframework.SqlLockingException
import com._1c.dmf.sqlframework.SqlQueryCancelledException
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.treesql.execution.ColumnInfo
import com.e1c.g5.treesql.execution.ITreeSqlRow
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.TreeSqlConnectionException
import com.e1c.g5.treesql.execution.TreeSqlLockException
import com.e1c.g5.treesql.execution.TreeSqlUniquenessViolationException
import com.e1c.g5.treesql.execution.impl.dmf.DmfSourceRowSetReader
import com.e1c.g5.treesql.execution.impl.dmf.DmfSqlRowSetReader
import com.e1c.g5.treesql.execution.impl.dmf.IDmfRowSetReader
import com.e1c.g5.treesql.lang.execution.AssertionHandler
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5rt.exceptions.common.G5InterruptedException

class TreeSqlRowSet<TRow>(
	private val rowSetListener: IRowSetListener,
	override val columnsInfo: List<ColumnInfo>,
	private val dmfRowSetReader: IDmfRowSetReader<TRow>,
	private val rowReaderFactory: ITreeSqlRowReaderFactory,
	private val baseValueConverter: BaseValueConverter<*>,
	private val mappings: List<ColumnMapping>
) : ITreeSqlRowSet {

	/**
	 * Set only after the reader has closed and the listener has been told, so a close that throws
	 * part-way can be retried.
	 */
	private var isClosed = false

	/**
	 * Remembers the iterator already handed out, so the row set can be read in only one pass.
	 */
	private var iterator: Iterator<ITreeSqlRow>? = null

	init {
		// Each construction, whichever factory is used, pairs this rowSetCreated call with the
		// rowSetClosed call made on the first close.
		rowSetListener.rowSetCreated(this)
	}

	override fun isClosed(): Boolean {
		return isClosed
	}

	override fun close() {
		// Repeated calls return here, so the reader is closed and the listener notified at most
		// once.
		if (isClosed()) {
			return
		}
		dmfRowSetReader.close()
		rowSetListener.rowSetClosed(this)
		isClosed = true
	}

	override fun iterator(): Iterator<ITreeSqlRow> {
		// A second call throws IllegalStateException instead of starting a new pass over the same
		// reader.
		check(iterator == null)
		val result = createIterator()
		iterator = result
		return result
	}

	private fun createIterator(): Iterator<ITreeSqlRow> {
		// The builder body runs lazily: alias maps and the row reader are only created on the
		// first hasNext or next.
		return iterator<ITreeSqlRow> {
			// With duplicate names toMap keeps the last position, for example columns a, b, a give
			// a→2.
			val shortNameAliases = columnsInfo.asSequence().mapIndexed { i, ci -> ci.name to i }.toMap()
			val stringAliases = columnsInfo.asSequence().mapIndexed { i, ci -> ci.name.namePlain to i }.toMap()
			val rowReader = rowReaderFactory.createReader(dmfRowSetReader.getReader(), mappings)
			while (true) {
				try {
					// Checked before every advance, so closing during iteration makes the next
					// hasNext throw the closed-row-set error.
					checkNotClosed()
					if (!dmfRowSetReader.next()) break
				} catch (e: SqlConnectionException) {
					throw TreeSqlConnectionException(false, cause = e)
				} catch (e: SqlDuplicateKeyValueException) {
					throw TreeSqlUniquenessViolationException(cause = e)
				} catch (e: SqlLockingException) {
					throw TreeSqlLockException(cause = e)
				} catch (e: SqlComputingException) {
					throw TreeSqlComputationException(cause = e)
				} catch (e: SqlInvalidTimeZoneException) {
					throw TreeSqlInvalidTimeZoneException(cause = e)
				} catch (e: SqlQueryCancelledException) {
					throw G5InterruptedException(e)
				} catch (e: SqlAssertionException) {
					// The assertion message must be non-null here; the stack trace is refilled at
					// this throw site.
					throw AssertionHandler.makeExecutionException(e.assertionMessage!!,
						e.isAssertMessageJson, e).apply { fillInStackTrace() }
				} catch (e: SqlExecutionException) {
					throw TreeSqlExecutionException(false, IMessageList.messages.dbms_error(), e)
				}
				// Thread interruption is checked after each successful advance, before any column
				// is read.
				G5InterruptedException.throwOnThreadInterrupted()
				// Each column index is read from the current row and converted from its base form,
				// giving one value per column.
				val values = Array(columnsInfo.size) {
					val baseValue = rowReader.readValue(dmfRowSetReader.getRow(), it)
					baseValueConverter.fromBase(baseValue)
				}
				val row = TreeSqlRow(values, shortNameAliases, stringAliases)
				// Suspends until the consumer asks for the next element, so rows are read one at a
				// time.
				yield(row)
			}
		}
	}

	private fun checkNotClosed() {
		if (isClosed()) {
			throw TreeSqlExecutionException(
				true,
				IMessageList.messages.row_set_is_closed()
			)
		}
	}

	companion object {
		fun create(
			rowSetListener: IRowSetListener,
			columnsInfo: List<ColumnInfo>,
			sourceRowSet: IRowSet,
			rowReaderFactory: ITreeSqlRowReaderFactory,
			baseValueConverter: BaseValueConverter<*>,
			mappings: List<ColumnMapping>
		): ITreeSqlRowSet {
			return TreeSqlRowSet(rowSetListener, columnsInfo,
				DmfSourceRowSetReader(sourceRowSet),
				rowReaderFactory, baseValueConverter, mappings
			)
		}

		fun create(
			rowSetListener: IRowSetListener,
			columnsInfo: List<ColumnInfo>,
			sqlRowSet: ISqlRowSet,
			rowReaderFactory: ITreeSqlRowReaderFactory,
			baseValueConverter: BaseValueConverter<*>,
			mappings: List<ColumnMapping>
		): ITreeSqlRowSet {
			return TreeSqlRowSet(
				rowSetListener, columnsInfo, DmfSqlRowSetReader(sqlRowSet),
				rowReaderFactory, baseValueConverter, mappings
			)
		}
	}

}
