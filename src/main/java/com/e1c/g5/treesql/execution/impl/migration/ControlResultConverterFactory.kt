/*
 * Builds row converters for migration control queries from a TreeSQL result mapping. A G5 row
 * reader is made over plain List rows, so each mapping slot's DbColumn index picks an element of
 * the raw row. The highest such index becomes the converter's minimum row length. The mapping
 * positions become the domain columns the converter reads, one value for each ColumnMapping.
 */
package com.e1c.g5.treesql.execution.impl.migration

import com._1c.dmf.migrator.IControlResultRowConverter
import com._1c.dmf.migrator.IControlResultRowConverterFactory
import com._1c.dmf.model.migration.ResultMapping
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.execution.impl.DbRowReaderSimpleAdapter
import com.e1c.g5.treesql.execution.impl.g5specific.G5RowReaderFactory
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.IG5Type

/**
 * A [IControlResultRowConverterFactory] implementation for control queries migration scripts.
 *
 * Creates converters that read raw data rows according to a [TreeSqlResultMapping].
 */
class ControlResultConverterFactory(
    private val typeMapping: ITypesMapping,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val converterProvider: IValueDbConverterProvider,
    private val dbTypeRegistry: IDbTypeRegistry,
) : IControlResultRowConverterFactory {

    override fun create(resultMapping: ResultMapping): IControlResultRowConverter {
        // Any other ResultMapping type throws IllegalArgumentException. The smart cast is what
        // makes `mapping` reachable below.
        require(resultMapping is TreeSqlResultMapping)
        val rowReaderFactory = G5RowReaderFactory(typeMapping, typeMirrorRegistry, converterProvider, dbTypeRegistry)
        val reader = rowReaderFactory.createReader(
            ListDbRowReader, resultMapping.mapping)
        // This scans every DbColumn in every slot of every mapping. For example, slots at indices
        // 0, 1 and 3 give 3, so rows need at least 4 values. An empty mapping makes maxOf throw
        // NoSuchElementException.
        val maxColumn = resultMapping.mapping.asSequence()
            .flatMap { it.columnSlots.flatMap { it.values } }
            .maxOf(DbColumn::index)
        // One value is read per mapped column, by its position in the mapping
        val columns = resultMapping.mapping.mapIndexed { index, _ -> index }
        return ControlResultConverter(columns, maxColumn, reader)
    }

    /**
     * Reads cells straight from the list by DbColumn index. An out-of-range index would throw,
     * which the converter's row-size check guards against.
     */
    private object ListDbRowReader : DbRowReaderSimpleAdapter<List<Any?>>() {
        override fun getCellValue(row: List<Any?>, column: DbColumn): Any? {
            return row[column.index]
        }

        /**
         * A null cell gives null. A non-null cell that is not a ByteArray throws
         * ClassCastException.
         */
        override fun getByteString(row: List<Any?>, column: DbColumn): ByteString? {
            @Suppress("UNCHECKED_CAST")
            return (getCellValue(row, column) as ByteArray?)?.let { ByteString.wrap(it) }
        }
    }
}
