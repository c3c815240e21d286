package com.e1c.g5.treesql.execution.impl.g5specific

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.execution.impl.IDbRowReader
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReader
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReaderFactory
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5rt.types.IG5Type

/**
 * Factory class for utilizing row readers from the "g5" package.
 *
 * @constructor Constructs the [G5RowReaderFactory].
 * @param typesMapping Types mapping object
 * @param typeMirrorRegistry Registry of the type mirror from the typesMapping
 * @param converterProvider Provider of the value converters from the typesMapping
 * @param dbTypeRegistry Registry of the database type ids from the typesMapping
 */
class G5RowReaderFactory(typesMapping: ITypesMapping,
                         private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
                         private val converterProvider: IValueDbConverterProvider,
                         private val dbTypeRegistry: IDbTypeRegistry) : ITreeSqlRowReaderFactory {
    /**
     * Unchecked cast: any ITypesMapping that is not a G5TypesMapping throws ClassCastException
     * here, at construction rather than when the first reader is made.
     */
    private val typesMapping: G5TypesMapping = typesMapping as G5TypesMapping

    override fun <TRow> createReader(dbRowReader: IDbRowReader<TRow>,
                                     mappings: List<ColumnMapping>): ITreeSqlRowReader<TRow> {
        // The type id strategy is chosen per reader from useNumberTypeId, so readers must decode
        // the type column the same way the mapping encoded it: TYPE_X as Int or TYPE as String.
        return if (this.typesMapping.useNumberTypeId)
            // Both reader variants take the same arguments in the same order; only the type column
            // they read differs.
            G5RowReaderNumberTypeId(mappings,
                this.typesMapping,
                this.typeMirrorRegistry,
                this.converterProvider,
                dbRowReader,
                this.dbTypeRegistry)
        else
            G5RowReaderStringTypeId(mappings,
                this.typesMapping,
                this.typeMirrorRegistry,
                this.converterProvider,
                dbRowReader,
                this.dbTypeRegistry)
    }

}
