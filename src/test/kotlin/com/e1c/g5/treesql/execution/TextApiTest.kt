/*
 * Drives the text and AST entry points of TreeSqlConnection: single queries, DML row counts,
 * batches with implicit or explicit temp table scopes, and a value-based source passed as a
 * parameter. It also checks the messages of statements each entry point refuses. Each test
 * instance opens its own H2 database seeded with three Goods rows. opened records the JDBC
 * connections so a test can check that none is left open after a batch.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.customsource.ValueBasedSourceField
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5rt.types.base.PrimitiveG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import java.sql.Connection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TextApiTest {
    private val opened = mutableListOf<Connection>()
    /**
     * nanoTime gives each instance its own database. The seeded codes are 1 (Tea), 2 (Milk) and 3
     * (Bread).
     */
    private val connection = h2Connection("text${System.nanoTime()}", opened).apply {
        executeDml("INSERT INTO Goods (Code, Name) VALUES (1, 'Tea'), (2, 'Milk'), (3, 'Bread')")
    }

    /**
     * Takes the first column of each row, and use closes the row set.
     */
    private fun ITreeSqlRowSet.rows() = use { it.map { row -> row[0] } }

    @Test
    fun `query as text returns the rows of one SELECT`() {
        // Code > 1 keeps Milk and Bread, in Code order.
        val rows = connection.executeQuery("SELECT g.Name FROM Goods g WHERE g.Code > &Min ORDER BY g.Code",
            HostParameterContainer.of("Min" to BigDecimal.ONE), UserNamespaceContext, null).rows()
        assertEquals(listOf("Milk", "Bread"), rows)
    }

    @Test
    fun `DML as text returns the row count`() {
        // Codes 1 and 2 are under 3, so two rows are updated.
        assertEquals(2, connection.executeDml("UPDATE Goods g SET Name = &Name WHERE g.Code < 3", HostParameterContainer.of("Name" to "X")))
    }

    @Test
    fun `batch as text or AST returns the selecting statement's rows, the implicit scope's temp tables are dropped`() {
        val code = HostParameterContainer.of("Code" to BigDecimal(2))
        // The batch creates T, copies the name of code 2 (Milk) into it, and selects it back.
        val batch = "CREATE TEMP TABLE T (Name String(50)); INSERT INTO T (Name) SELECT g.Name FROM Goods g WHERE g.Code = &Code; SELECT t.Name FROM T t"
        assertEquals(listOf("Milk"), connection.executeArbitraryUserQuery(batch, code).rows())
        val ast = TreeSqlParserFactory.create(G5TypeMirrorRegistry, UserNamespaceContext, null, LangAlias.EN, false, false).parseBatch(batch).nodeInfo.node
        // The same batch as an AST must give the same row. Its scope is implicit, like the text
        // call's.
        assertEquals(listOf("Milk"), connection.executeBatch(null, null, ast, code, UserNamespaceContext, null, true, TreeSqlCacheUsage.FALSE).rows())
        assertTrue(opened.all { it.isClosed }) // no scope left open holds the DB connection
        val selectT = "SELECT t.Name FROM T t"
        // Each implicit scope dropped T, so a later query cannot resolve it.
        assertFailsWith<TreeSqlValidationException> { connection.executeArbitraryUserQuery(selectT) }
        // An explicit scope outlives each call, so the second call still sees T. use closes the
        // scope at the end.
        connection.createTempTablesScope().use { scope ->
            assertEquals(listOf("Milk"), connection.executeArbitraryUserQuery(scope, batch, code).rows())
            assertEquals(listOf("Milk"), connection.executeArbitraryUserQuery(scope, selectT).rows())
        }
    }

    @Test
    fun `a value-based source given as a parameter is joined with a table`() {
        val connection = h2Connection("rows${System.nanoTime()}", external = ExternalConnectionsManager(emptyList()))
        connection.executeDml("INSERT INTO Goods (Code, Name) VALUES (1, 'Tea'), (2, 'Milk')")
        // The fields are Code and Qty whatever the value is, and the rows are the parameter value
        // cast to a list of lists.
        val services = object : IValueBasedSourceServices {
            override fun getFields(value: Any?) = listOf("Code" to PrimitiveG5Type.Decimal, "Qty" to PrimitiveG5Type.Decimal)
                .map { (name, type) -> ValueBasedSourceField(ShortName.unqualified(name), ShortName.unqualified(name), TypeDomain(setOf(type))) }
            override fun getRows(value: Any?) = value as List<List<Any?>>
        }
        // Code 2 pairs Milk with 5, code 1 pairs Tea with 4, and code 3 has no goods row. Qty > 4
        // then keeps only Milk.
        val rows = listOf(listOf(BigDecimal(2), BigDecimal(5)), listOf(BigDecimal(3), BigDecimal(7)), listOf(BigDecimal(1), BigDecimal(4)))
        val text = "SELECT g.Name, r.Qty FROM Goods g JOIN &Rows r ON r.Code = g.Code WHERE r.Qty > &Min ORDER BY g.Name"
        val parameters = HostParameterContainer.of("Rows" to rows, "Min" to BigDecimal(4))
        fun ITreeSqlRowSet.pairs() = use { it.map { row -> listOf(row[0], row[1]) } }
        assertEquals(listOf(listOf("Milk", BigDecimal(5))), connection.executeArbitraryUserQuery(null, text, parameters, valueBasedSourceServices = services).pairs())
        val ast = TreeSqlParserFactory.create(G5TypeMirrorRegistry, UserNamespaceContext, null, LangAlias.EN, false, false).parseBatch(text).nodeInfo.node
        // The AST route with a HostParameterContainer must match the text route.
        assertEquals(listOf(listOf("Milk", BigDecimal(5))), connection.executeBatch(services, null, ast, parameters, UserNamespaceContext, null, true, TreeSqlCacheUsage.FALSE).pairs())
        // The same values are given as a language ParameterContainer keyed by ShortName, and must
        // give the same rows.
        val languageParameters = ParameterContainer(mapOf(ShortName.unqualified("Rows") to rows, ShortName.unqualified("Min") to BigDecimal(4)))
        assertEquals(listOf(listOf("Milk", BigDecimal(5))), connection.executeBatch(services, null, ast, languageParameters, UserNamespaceContext, null, true, TreeSqlCacheUsage.FALSE).pairs())
    }

    @Test
    fun `wrong statements fail with their messages`() {
        fun message(block: () -> Any) = assertFailsWith<TreeSqlValidationException> { block() }.message
        assertEquals("Ожидается один запрос, а не пакет запросов.",
            message { connection.executeQuery("SELECT g.Name FROM Goods g; SELECT g.Code FROM Goods g", UserNamespaceContext, null) })
        assertEquals("Ожидается запрос на выборку данных (Выбрать...).", message { connection.executeQuery("DELETE FROM Goods", UserNamespaceContext, null) })
        assertEquals("Ожидается запрос модификации данных.", message { connection.executeDml("SELECT g.Name FROM Goods g") })
        // a user's batch may change temp tables only
        assertTrue(message { connection.executeArbitraryUserQuery("DELETE FROM Goods; SELECT g.Name FROM Goods g") }!!.startsWith("Недопустимый запрос."))
        // SELECT INTO is not taken as a plain query.
        assertEquals(IMessageList.messages.select_query_expected(), message { connection.executeQuery("SELECT g.Name INTO T FROM Goods g", UserNamespaceContext, null) })
        // The wiring of ExternalSourcesTest is reused. DELETE, UPDATE and INSERT on an external
        // view are each refused with one message.
        val prices = ExternalSourcesTest().connection("refused${System.nanoTime()}")
        listOf("DELETE FROM Prices p WHERE p.Amount > 100", "UPDATE Prices p SET Amount = 1", "INSERT INTO Prices (Code, Amount) VALUES (4, 5)").forEach {
            assertEquals(IMessageList.messages.external_source_modification_not_allowed(), message { prices.executeDml(it) })
        }
        val scope = connection.createTempTablesScope()
        connection.beginTransaction()
        // A scope cannot be closed while a transaction is open.
        assertEquals(IMessageList.messages.temp_tables_scope_close_in_transaction_not_supported(), assertFailsWith<TreeSqlExecutionException> { scope.close() }.message)
        connection.rollback()
        // After the rollback, the same scope closes without error.
        scope.close()
        connection.close()
        // A closed connection refuses new scopes.
        assertEquals(IMessageList.messages.temp_tables_scope_creation_in_closed_connection_not_supported(),
            assertFailsWith<TreeSqlExecutionException> { connection.createTempTablesScope() }.message)
    }
}
