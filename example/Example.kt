package example

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.JdbcSqlConnection
import com.e1c.g5.datalayer.mapping.CompoundViewMappingProvider
import com.e1c.g5.datalayer.views.impl.CompoundViewProvider
import com.e1c.g5.treesql.execution.TreeSqlConnection
import java.sql.DriverManager

/**
 * Opens a TreeSQL connection on an embedded H2 database with a table of its own, begins and commits a transaction,
 * and closes the connection.
 */
fun main() {
    val url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"
    DriverManager.getConnection(url).use {
        it.createStatement().execute("CREATE TABLE Goods (Code INT PRIMARY KEY, Name VARCHAR(50), Price DECIMAL(10, 2))")
    }
    val connection = TreeSqlConnection(
        { JdbcSqlConnection(DriverManager.getConnection(url), DatabaseType.H2) },
        DatabaseType.H2,
        CompoundViewProvider(emptyArray()),
        CompoundViewMappingProvider(emptyArray())
    )
    connection.use {
        it.beginTransaction()
        println("Transaction ${it.getTransactionId()} started")
        it.commit()
        println("Committed; transaction started: ${it.isTransactionStarted()}")
    }
    println("Connection closed: ${connection.isClosed}")
}
