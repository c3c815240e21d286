package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sql.SqlType
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider

/**
 * Returns the DB column type of [typeMirror] qualified by [descriptor]; only primitive types have
 * DB columns.
 */
fun IDBMSSpecificConversionsProvider.getDbColumnType(typeMirror: TypeMirror?, descriptor: TypeDescriptor?): SqlType {
    // A null or non-primitive mirror throws IllegalArgumentException; past this point the mirror
    // is smart-cast to primitive.
    require(typeMirror is PrimitiveTypeMirror) { "No DB column type for $typeMirror" }
    return columnTypeOf(this, typeMirror, descriptor)
}

/**
 * Returns the DB column type of [typeMirror] qualified by [descriptor], as [conversionsProvider]
 * spells it: a decimal's precision is its total digit count, an unlimited length is no length.
 */
fun getDbColumnType(
    conversionsProvider: IDBMSSpecificConversionsProvider,
    typeMirror: PrimitiveTypeMirror,
    descriptor: TypeDescriptor?
): SqlType = columnTypeOf(conversionsProvider, typeMirror, descriptor)

private fun columnTypeOf(
    conversionsProvider: IDBMSSpecificConversionsProvider,
    typeMirror: PrimitiveTypeMirror,
    descriptor: TypeDescriptor?
): SqlType = when (descriptor) {
    // With no descriptor, no length, precision, scale or case flag is passed.
    null -> conversionsProvider.getDbColumnType(typeMirror, false, null, null, null, null, null)
    is StringTypeDescriptor -> conversionsProvider.getDbColumnType(
        typeMirror, false, descriptor.length.limitOrNull(), null, null, descriptor.caseSensitive, null
    )
    is BinaryTypeDescriptor -> conversionsProvider.getDbColumnType(
        typeMirror, descriptor.fixed, descriptor.length.limitOrNull(), null, null, null, null
    )
    is DecimalTypeDescriptor -> conversionsProvider.getDbColumnType(
        typeMirror, false, null,
        descriptor.integerPartLength + descriptor.fractionalPartLength, descriptor.fractionalPartLength,
        null, null
    )
}

/**
 * Any length that is not Limited yields null, which means no length limit.
 */
private fun Length.limitOrNull(): Int? = (this as? Length.Limited)?.value
