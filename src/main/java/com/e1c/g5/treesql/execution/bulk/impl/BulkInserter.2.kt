package com.e1c.g5.treesql.execution.bulk.impl

import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sqlframework.BulkColumnDescription
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.treesql.execution.impl.dbms.getDbColumnType
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.IG5Type

/**
 * Shared one-byte encodings of a boolean for byte-array columns; callers must not modify them,
 * since every converted row refers to the same arrays.
 */
internal val TRUE_BYTE_VALUE = byteArrayOf(1)
internal val FALSE_BYTE_VALUE = byteArrayOf(0)

/**
 * Builds one column per database field of every table field in view order; a field mapping with
 * several dbFields entries yields one column per entry, in map iteration order.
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
    .map { (i, vf, it) ->
        val dbFieldEssence = it.key
        // The index i of the dbFields map, not the column position, is passed on to select the
        // essence type descriptor.
        val dbFieldName = it.value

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
