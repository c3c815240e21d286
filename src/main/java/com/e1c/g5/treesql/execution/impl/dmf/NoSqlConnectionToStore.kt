/*
 * Maps a NoSqlExternalConnection to a pair of its id and its noSqlStore, a shape that Kotlin's
 * toMap can collect into a map.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.nosql.INoSqlStore
import com._1c.dmf.source.NoSqlStoreId
import com.e1c.g5.treesql.execution.NoSqlExternalConnection

internal object NoSqlConnectionToStore : (NoSqlExternalConnection) -> Pair<NoSqlStoreId, INoSqlStore> {
    override fun invoke(connection: NoSqlExternalConnection): Pair<NoSqlStoreId, INoSqlStore> =
        connection.id to connection.noSqlStore
}
