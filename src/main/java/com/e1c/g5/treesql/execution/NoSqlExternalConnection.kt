/*
 * Pairs a NoSQL store with its store id as an ExternalConnection; data-class equality compares
 * both.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.nosql.INoSqlStore
import com._1c.dmf.source.NoSqlStoreId

data class NoSqlExternalConnection(
    val noSqlStore: INoSqlStore,
    val id: NoSqlStoreId
) : ExternalConnection()
