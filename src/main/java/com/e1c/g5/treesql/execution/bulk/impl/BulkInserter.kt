/*
 * Writes a stream of input rows into one table in a single bulk operation. At construction it
 * resolves the view's database table, choosing a temp-table description for temp views, and
 * derives one column description per mapped database column. Each input row is then sliced into
 * database values, checked against that column count and converted lazily as the bulk insert pulls
 * it. Database exceptions raised during the operation are translated into the tree-SQL exception
 * types.
 */
package com.e1c.g5.treesql.execution.bulk.impl

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.operators.DeleteOperator
import com._1c.dmf.sql.operators.SqlOperators
import com._1c.dmf.sql.operators.TableDescription
import com._1c.dmf.sqlframework.BulkColumnDescription
import com._1c.dmf.sqlframework.SqlAssertionException
import com._1c.dmf.sqlframework.SqlComputingException
import com._1c.dmf.sqlframework.SqlConnectionException
import com._1c.dmf.sqlframework.SqlDuplicateKeyValueException
import com._1c.dmf.sqlframework.SqlExecutionException
import com._1c.dmf.sqlframework.SqlInvalidTimeZoneException
import com._1c.dmf.sqlframework.SqlLockingException
import com._1c.dmf.sqlframework.SqlQueryCancelledException
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.execution.TreeSqlConnectionException
import com.e1c.g5.treesql.execution.TreeSqlLockException
import com.e1c.g5.treesql.execution.TreeSqlUniquenessViolationException
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5.treesql.execution.impl.dbms.getDbColumnType
import com.e1c.g5.treesql.lang.execution.AssertionHandler
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.exceptions.common.G5InterruptedException
import com.e1c.g5rt.types.IG5Type

internal class BulkInserter(
	private val rowSlicer: RowSlicer,
	viewMappingProvider: IViewMappingProvider,
	typesMapping: ITypesMapping,
	typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	conversionsProvider: IDBMSSpecificConversionsProvider,
	private val connectionManager: TreeSqlConnectionManager,
	view: ITableView
) {
	/**
	 * Table that both the optional delete and the bulk insert target.
	 */
	private val tableDescription: TableDescription

	/**
	 * Column order here fixes the layout that every sliced row must match and that the row
	 * converter expects.
	 */
	private val columnDescriptions: List<BulkColumnDescription>

	init {
		val viewMapping = viewMappingProvider.getMapping(view.name)
		val dbTableName = viewMapping.tableName
		// Temp views use the temp-table description with the raw mapped name, while other views
		// wrap the name as an SQL identifier.
		tableDescription = if (view is ITempTableView)
			SqlOperators.tempTableDescription(dbTableName)
		else
			SqlOperators.tableDescription(SqlIdentifier.name(dbTableName))
		columnDescriptions = getBulkColumnDescriptions(
			conversionsProvider,
			typesMapping, typeMirrorRegistry, view, viewMapping
		)
	}

	/**
	 * Must stay below the init block, because Kotlin runs property initializers and init blocks in
	 * declaration order and columnDescriptions is only assigned there.
	 */
	private val rowConverter = BulkRowConverter(columnDescriptions)

	internal fun insert(data: Iterator<Array<Any?>>, unsafe: Boolean) {
		try {
			val executor = connectionManager.getConnection()
			// Replacing data: clear the table first, except on PostgreSQL
			if (unsafe && executor.databaseType != DatabaseType.POSTGRESQL) {
				// The delete is built with null for both of its trailing arguments and runs on the
				// same executor before any row is read from data.
				val deleteOperator: DeleteOperator =
					SqlOperators.delete(SqlOperators.table(tableDescription.tableName, tableDescription), null, null)
				executor.update(deleteOperator)
			}
			val dbRowIterator = DbRowIterator(data)
			// Rows are pulled from data only as bulkInsert iterates dbRowIterator, so slicing or
			// conversion errors surface during this call and not before it.
			executor.bulkInsert(tableDescription, columnDescriptions, dbRowIterator, unsafe)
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
			// Requires a non-null assertion message; the flag tells the handler whether that
			// message is JSON.
			val exception = AssertionHandler.makeExecutionException(e.assertionMessage!!, e.isAssertMessageJson, e)
			// Resets the stack trace to this throw point before the exception is rethrown.
			exception.fillInStackTrace()
			throw exception
		} catch (e: SqlExecutionException) {
			throw TreeSqlExecutionException(false, IMessageList.messages.dbms_error(), e)
		}
	}

	/**
	 * Adapts the input iterator for bulkInsert; hasNext just delegates, so exhausting data ends
	 * the insert.
	 */
	private inner class DbRowIterator(private val data: Iterator<Array<Any?>>) : Iterator<Array<Any?>> {

		override fun hasNext(): Boolean = data.hasNext()

		override fun next(): Array<Any?> {
			val inputRow: Array<Any?> = data.next()
			val dbRow: Array<Any?> = rowSlicer.slice(inputRow)
			// Throws IllegalStateException when the slicer yields a different column count, for
			// example 3 values for 4 columns, so misaligned values never reach the converter.
			check(dbRow.size == columnDescriptions.size)
			return rowConverter.convertRow(dbRow)
		}
	}
}

internal val TRUE_BYTE_VALUE = byteArrayOf(1)
internal val FALSE_BYTE_VALUE = byteArrayOf(0)

/**
 * Lists bulk columns in view field order and skips fields that are not ITableField. Each field
 * mapping holds a list of maps from essence to database column name, and every map entry becomes
 * one column. The list index i is passed as the essence position when the type descriptor is
 * fetched. For example, dbFields made of two maps with one and two entries gives three columns,
 * with i equal to 0, 1 and 1.
 */
fun getBulkColumnDescriptions(
    conversionsProvider: IDBMSSpecificConversionsProvider,
    typesMapping: ITypesMapping,
    typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    view: INamedView,
    viewMapping: ViewMapping
): List<BulkColumnDescription> = view.fields.asSequence()
    .filterIsInstance<ITableField>()
    .map { f -> f to viewMapping.getFieldMapping(f.name) }
    .flatMap { (vf, fm) -> fm.dbFields.asSequence().mapIndexed { i, dbFields -> Triple(i, vf, dbFields) } }
    .flatMap { (i, vf, dbFields) -> dbFields.entries.asSequence().map { Triple(i, vf, it) } }
    .map { (i, vf, dbField) ->
        val dbFieldEssence = dbField.key
        val dbFieldName = dbField.value

        // The column type comes from the essence's value nature together with the type descriptor
        // of the field's translated type domain at position i.
        BulkColumnDescription(
            SqlIdentifier.name(dbFieldName),
            conversionsProvider.getDbColumnType(
                DB_TYPE_MAP[dbFieldEssence.valueNature],
                typesMapping.getEssenceTypeDescriptor(
                    TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, vf.typeDomain),
                    i,
                    dbFieldEssence
                )
            )
        )
    }
    .toList()
