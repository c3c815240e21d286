package com.e1c.g5.treesql.execution

import com._1c.dmf.source.CustomSourceId
import com._1c.dmf.source.NoSqlStoreId
import com.e1c.g5.datalayer.mapping.g5specific.G5DbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5ValueDbConverterProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.execution.impl.g5specific.G5RowReaderFactory

/**
 * The external connections a caller hands to [TreeSqlConnection]: custom sources ([ExternalCustomConnection], with a
 * [CustomConnectionInfo]) and NoSQL stores ([ExternalNoSqlConnection], with a [NoSqlConnectionInfo]), each with its
 * views, whose mappings name the columns of the source. A connection's id is its index in [connections]; no
 * value-based sources.
 */
class ExternalConnectionsManager(private val connections: List<IExternalConnection>) : IExternalConnectionsManager,
    IExternalConnectionsManagerBase by FakeExternalConnectionsManagerBase {
    private val opened = HashMap<Int, ExternalConnection>()

    override fun findViewConnectionId(name: LongName): Int? =
        connections.indexOfFirst { name in it.viewNames }.takeIf { it >= 0 }

    override fun findExternalView(name: LongName): List<INamedView> =
        findViewConnectionId(name)?.let { id -> connections[id].views.filter { it.nameFits(null, name) } }.orEmpty()

    override fun getConnection(connectionId: Int): ExternalConnection = opened.getOrPut(connectionId) {
        when (val connection = connections[connectionId]) {
            is ExternalCustomConnection -> (connection.connectionInfo as CustomConnectionInfo).let {
                val reader = G5RowReaderFactory(it.typesMapping, it.typeMirrorRegistry, G5ValueDbConverterProvider, G5DbTypeRegistry)
                CustomExternalConnection(it.getCustomConnection(reader), CustomSourceId("custom$connectionId"))
            }
            is ExternalNoSqlConnection ->
                NoSqlExternalConnection((connection.noSqlConnectionInfo as NoSqlConnectionInfo).noSqlStore, NoSqlStoreId("noSql$connectionId"))
            else -> throw IllegalArgumentException("Unknown external connection $connection")
        }
    }

    override fun getAllConnectionsWithId(): Sequence<Pair<Int, ExternalConnection>> =
        connections.indices.asSequence().map { it to getConnection(it) }

    override fun forgetAllTransientValueBasedSources() {}
}
