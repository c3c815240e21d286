package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.impl.FieldData

/**
 * Provides methods to manage temporary tables.
 */
interface ITreeSqlApiExecutor {
    /**
     * Create temporary table in context is marked as [tempTablesScope].
     *
     * @param tempTablesScope temporary table scope/context.
     * @param tableName name of the table to be created.
     * @param fields fields definition.
     */
    fun createTempTable(
        tempTablesScope: ITreeSqlTempTablesScope,
        tableName: LongName,
        fields: List<FieldData>
    )

    /**
     * Create temporary table index in context is marked as [tempTablesScope].
     *
     * @param tempTablesScope temporary table scope/context.
     * @param indexName name of the index to be created.
     * @param tableName name of the table index is created in.
     * @param fields field names the index applies to.
     */
    fun createTempTableIndex(
        tempTablesScope: ITreeSqlTempTablesScope,
        indexName: LongName,
        tableName: LongName,
        fields: List<ShortName>
    )

    /**
     * Drop temporary table, marked by [tableName], in context is marked as [tempTablesScope].
     *
     * @param tempTablesScope temporary table scope/context.
     * @param tableName name of the table to be deleted.
     */
    fun dropTempTable(
        tempTablesScope: ITreeSqlTempTablesScope,
        tableName: LongName
    )

    /**
     * Clear temporary table, marked by [tableName], in [tempTablesScope] scope.
     *
     * @param tempTablesScope Current temporary tables scope.
     * @param tableName name of the table to be cleared.
     */
    fun truncateTempTable(
        tempTablesScope: ITreeSqlTempTablesScope,
        tableName: LongName
    )
}
