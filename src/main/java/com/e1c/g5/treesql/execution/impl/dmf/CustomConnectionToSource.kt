/*
 * Maps a CustomExternalConnection to a pair of its id and the sourceConnection held by its
 * customConnection. Because the result is a pair, a list of these connections can be collected
 * into a map with Kotlin's toMap.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.CustomSourceId
import com._1c.dmf.sourceframework.ICustomSourceConnection
import com.e1c.g5.treesql.execution.CustomExternalConnection

internal object CustomConnectionToSource : (CustomExternalConnection) -> Pair<CustomSourceId, ICustomSourceConnection> {
    override fun invoke(connection: CustomExternalConnection): Pair<CustomSourceId, ICustomSourceConnection> =
        connection.id to connection.customConnection.sourceConnection
}
