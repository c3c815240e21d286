/*
 * Tests TreeSqlConnection against H2 in-memory databases that h2Connection sets up. h2Connection
 * runs the DDL, builds a one-view provider and mapping for Goods, and gives the connection a
 * supplier that opens a fresh JDBC connection on demand. Each test then drives one area through
 * the public connection API: transactions, bulk reads and writes, interruption, proxying,
 * rollback-only state or the file-database lock. It checks the outcome through the view or through
 * the JDBC connections the supplier recorded.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.JdbcSqlConnection
import com.e1c.g5.datalayer.mapping.CompoundViewMappingProvider
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.PlainViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.impl.CompoundViewProvider
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.PlainViewProvider
import com.e1c.g5.datalayer.views.impl.TableView
import com.e1c.g5.treesql.execution.impl.ITreeSqlConnectionObserver
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo
import com.e1c.g5rt.exceptions.common.G5InterruptedException
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.PrimitiveG5Type
import java.math.BigDecimal
import java.sql.Connection
import java.sql.DriverManager
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Creates a table Goods (Code, Name) and a connection whose view Goods maps to it, with the [external] connections and
 * the mappings of their views; the list gets every JDBC connection the provider opens.
 */
internal fun h2Connection(
    db: String,
    opened: MutableList<Connection> = mutableListOf(),
    ddl: String = "CREATE TABLE Goods (Code DECIMAL(10), Name VARCHAR(50))",
    url: String = "jdbc:h2:mem:$db;DB_CLOSE_DELAY=-1",
    type: DatabaseType = DatabaseType.H2,
    external: IExternalConnectionsManager = FakeExternalConnectionsManager,
    externalMappings: Map<LongName, ViewMapping> = emptyMap(),
    mixed: Boolean = false
): TreeSqlConnection {
    // The DDL runs on its own short-lived JDBC connection, one statement per ';'-separated part,
    // so a caller can create an alias and a view in one string. With the default URL,
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so the
    // connection built below still finds the table.
    DriverManager.getConnection(url).use { c -> ddl.split(";").forEach { c.createStatement().execute(it) } }
    val goods = LongName.unqualified("Goods")
    // Code and Name are the view's fields in this order, which is also the column order of rows
    // passed to and returned by the bulk executor; Mixed is added only when mixed is true and can
    // hold a string, a decimal or null.
    val fields = listOf("Code" to PrimitiveG5Type.Decimal, "Name" to PrimitiveG5Type.String).map { (name, type) ->
        FieldData(ShortName.unqualified(name), ShortName.unqualified(name), TypeDomain(setOf(type)))
    } + listOfNotNull(if (mixed) FieldData(ShortName.unqualified("Mixed"), ShortName.unqualified("Mixed"),
        TypeDomain(setOf(PrimitiveG5Type.String, PrimitiveG5Type.Decimal, NullG5Type))) else null)
    // Each field maps to one column chosen by its essence. When mixed is true, the Mixed field
    // spreads over a type, a string and a number column; the default ddl does not create those, so
    // such callers must pass a ddl that does.
    val mapping = ViewMapping("Goods", mapOf(
        ShortName.unqualified("Code") to FieldMapping(listOf(mapOf(G5DbFieldEssence.NUMBER to "Code"))),
        ShortName.unqualified("Name") to FieldMapping(listOf(mapOf(G5DbFieldEssence.STRING to "Name"))),
        ShortName.unqualified("Mixed") to FieldMapping(listOf(if (mixed) mapOf(G5DbFieldEssence.TYPE to "Mixed_T",
            G5DbFieldEssence.STRING to "Mixed_S", G5DbFieldEssence.NUMBER to "Mixed_N") else emptyMap()))
    ))
    // The supplier opens a new JDBC connection on every call and records it in opened, so a test
    // can check how many were opened and whether they were closed. In externalMappings + Goods,
    // the Goods mapping wins over an external entry with the same name.
    val connection = TreeSqlConnection(
        { JdbcSqlConnection(DriverManager.getConnection(url).also { opened += it }, type) }, type,
        PlainViewProvider(listOf(TableView(goods, fields))), PlainViewMappingProvider(externalMappings + (goods to mapping)), external
    )
    return connection
}

/**
 * Every test names its own in-memory database. Since the default URL keeps each one alive for the
 * whole run, distinct names keep one test's CREATE statements from colliding with another test's
 * tables.
 */
class TreeSqlConnectionTest {
    private val goods = LongName.unqualified("Goods")

    /**
     * Copies each row into a list so rows compare by value; use closes the result before the rows
     * are returned.
     */
    private fun TreeSqlConnection.selectGoods() = bulkExecutor.select(goods).use { it.asSequence().map { row -> row.toList() }.toList() }

    @Test
    fun `close rolls back the open transaction, tells the observers and releases the DB connection`() {
        val opened = mutableListOf<Connection>()
        val connection = h2Connection("close", opened)
        val events = mutableListOf<String>()
        // The observer records callbacks in order, so the assertion below checks that the rollback
        // is reported before the close.
        connection.subscribe(object : ITreeSqlConnectionObserver {
            override fun afterRollbackTransaction() { events += "rollback" }
            override fun beforeCloseConnection() { events += "close" }
        })
        // The transaction is left open so that close has to roll it back.
        connection.beginTransaction()
        connection.close()

        assertEquals(listOf("rollback", "close"), events)
        assertTrue(connection.isClosed)
        // single() also requires that the supplier was called exactly once across the transaction
        // and the close.
        assertTrue(opened.single().isClosed)
    }

    @Test
    fun `bulk insert, replace and select a table view`() {
        val connection = h2Connection("bulk")
        // Each array holds Code then Name, following the view's field order.
        connection.bulkExecutor.insert(goods, listOf(arrayOf<Any?>(BigDecimal.ONE, "Tea"), arrayOf<Any?>(BigDecimal.TEN, "Milk")).iterator())
        assertEquals(listOf(listOf<Any?>(BigDecimal.ONE, "Tea"), listOf<Any?>(BigDecimal.TEN, "Milk")), connection.selectGoods())

        // replaceViewData drops both earlier rows, leaving only the new one.
        connection.bulkExecutor.replaceViewData(goods, listOf(arrayOf<Any?>(BigDecimal(2), "Bread")).iterator())
        assertEquals(listOf(listOf<Any?>(BigDecimal(2), "Bread")), connection.selectGoods())

        // 1e12 is 1000000000000, thirteen digits, more than DECIMAL(10) holds, and the failure
        // surfaces as TreeSqlComputationException.
        assertFailsWith<TreeSqlComputationException> {
            connection.bulkExecutor.insert(goods, listOf(arrayOf<Any?>(BigDecimal("1e12"), "Salt")).iterator())
        }

        // The temporary table belongs to this scope, so it is reached through
        // getBulkExecutor(scope) rather than the default bulkExecutor.
        val scope = connection.createTempTablesScope()
        val temp = LongName.unqualified("Basket")
        connection.createTempTable(scope, temp, listOf(FieldData(ShortName.unqualified("Name"), ShortName.unqualified("Name"), TypeDomain(setOf(PrimitiveG5Type.String)))))
        connection.getBulkExecutor(scope).insert(temp, listOf(arrayOf<Any?>("Salt")).iterator())
        assertEquals(listOf(listOf<Any?>("Salt")), connection.getBulkExecutor(scope).select(temp).use { it.asSequence().map { row -> row.toList() }.toList() })
    }

    @Test
    fun `nested transactions commit at the outermost commit, a rollback discards the rows`() {
        val connection = h2Connection("transactions")
        connection.beginTransaction()
        // The second begin nests inside the first, so the inner commit below only leaves one level
        // and the transaction is still started after it.
        connection.beginTransaction()
        connection.bulkExecutor.insert(goods, listOf(arrayOf<Any?>(BigDecimal.ONE, "Tea")).iterator())
        connection.commit()
        assertTrue(connection.isTransactionStarted())
        // Only this outermost commit ends the transaction, after which the select counts the row.
        connection.commit()
        assertEquals(1, connection.selectGoods().size)

        connection.beginTransaction()
        connection.bulkExecutor.insert(goods, listOf(arrayOf<Any?>(BigDecimal.TEN, "Milk")).iterator())
        // The rollback discards Milk, so the count stays at the one row committed before.
        connection.rollback()
        assertEquals(1, connection.selectGoods().size)
    }

    @Test
    fun `interrupting cancels the running statement`() {
        // The view cross-joins two ranges of a million rows each, 10^12 pairs, so the select keeps
        // running until it is interrupted.
        val connection = h2Connection(
            "interrupt", ddl = "CREATE VIEW Goods AS SELECT CAST(SUM(A.X * B.X) AS DECIMAL(10)) Code, 'x' Name " +
                "FROM SYSTEM_RANGE(1, 1000000) A, SYSTEM_RANGE(1, 1000000) B"
        )
        // After 500 ms a second thread cancels every running query of the connection, and the
        // select in progress must then fail with G5InterruptedException.
        thread { Thread.sleep(500); connection.interrupter.interruptAllQueries() }
        assertFailsWith<G5InterruptedException> { connection.selectGoods() }
    }

    @Test
    fun `a proxy delegates to the connection its supplier gives`() {
        val connection = h2Connection("proxy")
        val proxy = object : TreeSqlConnectionProxyBase() {
            // The supplier is set during construction, so every call on the proxy, starting with
            // beginTransaction, reaches this connection.
            init { setConnectionSupplier { connection } }
        }
        proxy.beginTransaction()
        assertTrue(connection.isTransactionStarted())
        proxy.close()
        // Closing the proxy closes the connection behind it, and the proxy then reports itself
        // closed as well.
        assertTrue(connection.isClosed && proxy.isClosed)
    }

    @Test
    fun `after an error the transaction is rollback-only and commit fails with the substituted reason`() {
        val connection = h2Connection("rollbackOnly", ddl = "CREATE TABLE Goods (Code DECIMAL(10) PRIMARY KEY, Name VARCHAR(50))")
        // This insert runs before beginTransaction, so the Tea row with key 1 is already in place
        // when the duplicate is tried inside the transaction.
        connection.executeDml("INSERT INTO Goods (Code, Name) VALUES (1, 'Tea')")
        connection.beginTransaction()
        // A duplicate primary key surfaces as TreeSqlUniquenessViolationException and leaves the
        // transaction rollback-only.
        val error = assertFailsWith<TreeSqlUniquenessViolationException> {
            connection.executeDml("INSERT INTO Goods (Code, Name) VALUES (1, 'Milk')")
        }
        assertTrue(connection.isRollbackOnly())
        // The substituted reason is the one a later commit reports, which is why its text must
        // appear in failure.error.
        connection.substituteRollbackOnlyErrorReason(Exception("Tea is sold out", error))
        val failure = assertFailsWith<TreeSqlTransactionStateException> { connection.commit() }
        assertTrue("Tea is sold out" in failure.error)
        // A rollback ends the rollback-only transaction; afterwards no transaction is started.
        connection.rollback()
        assertFalse(connection.isTransactionStarted())
    }

    @Test
    fun `a file database is locked for the transaction of one connection at a time`() {
        // Both connections share this connection info object, the DBENG8 type and
        // useDatabaseLockForFileDb, and they work over one in-memory database.
        val info = object : IDatabaseConnectionInfo {}
        val (first, second) = List(2) {
            TreeSqlConnection(
                { JdbcSqlConnection(DriverManager.getConnection("jdbc:h2:mem:lock"), DatabaseType.DBENG8) },
                DatabaseType.DBENG8, CompoundViewProvider(emptyArray()), CompoundViewMappingProvider(emptyArray()),
                connectionInfo = info, useDatabaseLockForFileDb = true
            )
        }
        first.beginTransaction()
        // While the first connection holds its transaction, the second cannot start one and fails
        // with IllegalStateException.
        assertFailsWith<IllegalStateException> { second.beginTransaction() }
        first.commit()
        // After the first commit the lock is free, so the second connection's transaction starts.
        second.beginTransaction()
        second.commit()
    }
}
