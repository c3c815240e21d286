/*
 * Groups temp table settings for each database engine: a truncate method, two flags for rollback
 * DDL and in-transaction index creation, and a row-set strategy. getTempTableStrategy picks the
 * TempTableStrategy constant for a DatabaseType.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com._1c.dmf.common.DatabaseType

internal interface ITempTableStrategy {
    val truncateMethod: TruncateMethod
    val manualRollbackDdl: Boolean
    val createIndexInTransactionSupported: Boolean
    val rowSetFromTempTableStrategy: RowSetFromTempTableStrategy
}

/**
 * The `when` has no else branch, so it must stay exhaustive. Adding a DatabaseType value breaks
 * compilation until that value is mapped here.
 */
internal fun getTempTableStrategy(dbType: DatabaseType): ITempTableStrategy = when (dbType) {
    DatabaseType.MS_SQL_SERVER -> TempTableStrategy.MS_SQL_SERVER
    DatabaseType.POSTGRESQL -> TempTableStrategy.POSTGRESQL
    DatabaseType.SQLITE -> TempTableStrategy.SQLITE
    DatabaseType.DBENG8 -> TempTableStrategy.DBENG8
    DatabaseType.H2 -> TempTableStrategy.H2

    // These engines have no strategy, and requesting one throws UnsupportedOperationException.
    DatabaseType.IBM_DB2,
    DatabaseType.ORACLE_DATABASE,
    -> throw UnsupportedOperationException()
}
