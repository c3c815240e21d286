package com.e1c.g5.treesql.execution.bulk.impl

import com._1c.dmf.sql.ISqlRowSet
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.SqlOperator
import com._1c.dmf.sql.operators.SqlOperators
import com._1c.dmf.sqlframework.ISqlConnection
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.execution.bulk.IBulkRowIterator
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReader
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReaderFactory
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5.treesql.execution.impl.dmf.DmfSqlRowReader
import com.e1c.g5.treesql.execution.impl.trySqlConnection
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.types.IG5Type

/**
 * Reads all rows of one table view: selects every DB column of its table fields and reads each
 * row back into one value per table field, in the view's field order.
 */
internal class BulkSelector(
    private val viewMappingProvider: IViewMappingProvider,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val rowReaderFactory: ITreeSqlRowReaderFactory,
    private val connectionManager: TreeSqlConnectionManager,
    private val view: ITableView
) {
    /**
     * Runs the select; the caller must close the returned iterator, which releases the row set and
     * the connection.
     */
    fun select(): IBulkRowIterator {
        val viewMapping = viewMappingProvider.getMapping(view.name)
        val columnNames = ArrayList<SqlIdentifier>()
        // Each table field reads its slots from the columns selected for it, numbered in select
        // order.
        val mappings = view.fields.asSequence()
            .filterIsInstance<ITableField>()
            .map { field ->
                val columnSlots = viewMapping.getFieldMapping(field.name).dbFields.map { dbFields ->
                    dbFields.mapValues { (_, dbFieldName) ->
                        columnNames += SqlIdentifier.name(dbFieldName)
                        // The index is taken right after the name is appended, so it is that
                        // column's position in the SELECT list. For example, a field with two DB
                        // fields gets columns 0 and 1, and the next field starts at 2.
                        DbColumn(columnNames.size - 1)
                    }
                }
                ColumnMapping(
                    TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, field.typeDomain).typeSet,
                    columnSlots
                )
            }
            .toList()
        // A temp table view's mapped name goes through tempTableDescription to get the name the
        // DBMS knows it by; other tables are named directly.
        val tableName = if (view is ITempTableView)
            SqlOperators.tempTableDescription(viewMapping.tableName).tableName
        else
            SqlIdentifier.name(viewMapping.tableName)
        // The mapping sequence is lazy and only fills columnNames when toList runs, so the query
        // text must be built after that.
        val query = SqlOperator("SELECT ${columnNames.joinToString(", ")} FROM $tableName")

        // The connection is closed here only on failure; on success the returned iterator owns it
        // until it is closed.
        val connection = connectionManager.getConnection()
        try {
            val rowSet = trySqlConnection { connection.executeQuery(query) }
            // One value per table field, not per DB column: the reader joins each field's columns
            // back into a single value.
            return RowIterator(connection, rowSet, rowReaderFactory.createReader(DmfSqlRowReader, mappings), mappings.size)
        } catch (e: Exception) {
            connection.close()
            throw e
        }
    }

    /**
     * Moves the row set on when asked whether a row follows, so hasNext may be called any number of
     * times per row.
     */
    private class RowIterator(
        private val connection: ISqlConnection,
        private val rowSet: ISqlRowSet,
        private val reader: ITreeSqlRowReader<com._1c.dmf.sql.ISqlRow>,
        private val columnCount: Int
    ) : IBulkRowIterator {
        /**
         * A null value means the row set has not been moved since the last next, so the next
         * hasNext call advances it once.
         */
        private var hasCurrent: Boolean? = null
        private var closed = false

        override fun hasNext(): Boolean {
            // After close, the row set is never touched again.
            if (closed) return false
            return hasCurrent ?: trySqlConnection { rowSet.next() }.also { hasCurrent = it }
        }

        override fun next(): Array<Any?> {
            if (!hasNext()) throw NoSuchElementException()
            // Cleared so that the following hasNext moves to the next row instead of returning
            // this one again.
            hasCurrent = null
            return Array(columnCount) { reader.readValue(rowSet, it) }
        }

        override fun close() {
            // A second close does nothing, so the row set and the connection are released only
            // once.
            if (closed) return
            closed = true
            // The finally block closes the connection even if closing the row set throws.
            try {
                rowSet.close()
            } finally {
                connection.close()
            }
        }
    }
}
