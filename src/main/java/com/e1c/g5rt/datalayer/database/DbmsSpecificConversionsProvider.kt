package com.e1c.g5rt.datalayer.database

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.source.SourceExpression
import com._1c.dmf.sql.SqlType
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror

/**
 * The column classes and column types of [databaseType] for the primitive types.
 */
class DbmsSpecificConversionsProvider(private val databaseType: DatabaseType) : IDBMSSpecificConversionsProvider {
    override fun getColumnClass(typeMirror: PrimitiveTypeMirror): Class<*> =
        TODO("issue 5: column classes of $databaseType")

    override fun getDbColumnType(
        typeMirror: PrimitiveTypeMirror,
        fixedLength: Boolean,
        length: Int?,
        precision: Int?,
        scale: Int?,
        caseSensitive: Boolean?,
        fractionalSecondsLength: Int?
    ): SqlType = TODO("issue 5: column types of $databaseType")

    override fun getConstantSourceExpression(typeMirror: PrimitiveTypeMirror, value: Any?): SourceExpression =
        TODO("issue 5: constants of $databaseType")
}
