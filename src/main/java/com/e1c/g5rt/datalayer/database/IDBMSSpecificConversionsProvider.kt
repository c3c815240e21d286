package com.e1c.g5rt.datalayer.database

import com._1c.dmf.source.SourceExpression
import com._1c.dmf.sql.SqlType
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror

/**
 * Knows how values of the primitive types are held by a particular DBMS: the Java class of a
 * column, the column type and the form of a constant.
 */
interface IDBMSSpecificConversionsProvider {
    /**
     * Returns the Java class in which the DBMS returns values of [typeMirror].
     */
    fun getColumnClass(typeMirror: PrimitiveTypeMirror): Class<*>

    /**
     * Returns the DBMS column type for [typeMirror] with the given facets; a null facet is not
     * given (the type's default is used).
     *
     * @param fixedLength whether a string or binary column has a fixed length
     * @param length length of a string or binary column; null for unlimited
     * @param precision total (or integer part) digit count of a decimal column
     * @param scale fractional digit count of a decimal column
     * @param caseSensitive whether a string column compares case-sensitively
     * @param fractionalSecondsLength fractional seconds digit count of a date-time column
     */
    fun getDbColumnType(
        typeMirror: PrimitiveTypeMirror,
        fixedLength: Boolean,
        length: Int?,
        precision: Int?,
        scale: Int?,
        caseSensitive: Boolean?,
        fractionalSecondsLength: Int?
    ): SqlType

    /**
     * Returns the source expression of a constant [value] of [typeMirror].
     */
    fun getConstantSourceExpression(typeMirror: PrimitiveTypeMirror, value: Any?): SourceExpression
}
