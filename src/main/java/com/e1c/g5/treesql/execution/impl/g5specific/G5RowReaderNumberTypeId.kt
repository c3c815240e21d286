/*
 * Maps the integer type id stored in a row's TYPE_X column to a type mirror, for g5 mappings whose
 * useNumberTypeId flag makes G5RowReaderFactory choose this reader. It inherits row reading from
 * TreeSqlRowReaderBase and overrides only readType: a null id gives the type map's null type, and
 * any other id is converted through G5NumberDbTypeId and looked up in the database type registry.
 */
package com.e1c.g5.treesql.execution.impl.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5NumberDbTypeId
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.execution.impl.IDbRowReader
import com.e1c.g5.treesql.execution.impl.TreeSqlRowReaderBase
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.types.IG5Type

/**
 * Row reader based on digital type id strategy for "g5" package.
 */
internal class G5RowReaderNumberTypeId<TRow>(mappings: List<ColumnMapping>,
                                    typesMapping: ITypesMapping,
                                    typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
                                    converterProvider: IValueDbConverterProvider,
                                    dbRowReader: IDbRowReader<TRow>,
                                    private val dbTypeRegistry: IDbTypeRegistry) : TreeSqlRowReaderBase<TRow>(mappings,
    typesMapping,
    typeMirrorRegistry,
    converterProvider,
    dbRowReader) {

    override fun readType(dbRow: TRow, types: Set<TypeMirror>, dbColumns: Map<IDbFieldEssence, DbColumn>): TypeMirror {
        // getValue throws NoSuchElementException when the column map has no TYPE_X entry, so the
        // mappings must supply that column.
        val typeDbColumn = dbColumns.getValue(G5DbFieldEssence.TYPE_X)
        val dbTypeValue = this.readEssenceValue(dbRow, G5DbFieldEssence.TYPE_X, typeDbColumn)
        return if (dbTypeValue == null) {
            typeMap.null_
        } else {
            // The cast throws ClassCastException if the row reader yields another class for this
            // column, such as Long instead of Int.
            val dbTypeInt = dbTypeValue as Int
            this.dbTypeRegistry.getType(G5NumberDbTypeId.fromEssenceValue(dbTypeInt))
        }
    }
}
