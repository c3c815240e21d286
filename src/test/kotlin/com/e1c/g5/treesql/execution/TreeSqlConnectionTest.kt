package com.e1c.g5.treesql.execution

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.JdbcSqlConnection
import com.e1c.g5.datalayer.mapping.CompoundViewMappingProvider
import com.e1c.g5.datalayer.views.impl.CompoundViewProvider
import com.e1c.g5.treesql.execution.impl.ITreeSqlConnectionObserver
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TreeSqlConnectionTest {
    @Test
    fun `close rolls back the open transaction, tells the observers and releases the DB connection`() {
        val jdbc = DriverManager.getConnection("jdbc:h2:mem:close")
        val connection = TreeSqlConnection(
            { JdbcSqlConnection(jdbc, DatabaseType.H2) }, DatabaseType.H2,
            CompoundViewProvider(emptyArray()), CompoundViewMappingProvider(emptyArray())
        )
        val events = mutableListOf<String>()
        connection.subscribe(object : ITreeSqlConnectionObserver {
            override fun afterRollbackTransaction() { events += "rollback" }
            override fun beforeCloseConnection() { events += "close" }
        })
        connection.beginTransaction()
        connection.close()

        assertEquals(listOf("rollback", "close"), events)
        assertTrue(connection.isClosed)
        assertTrue(jdbc.isClosed)
    }
}
