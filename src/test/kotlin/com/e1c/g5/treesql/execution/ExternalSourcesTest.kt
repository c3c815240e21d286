/*
 * Queries two external views registered beside the H2 table Goods: Prices, which a custom source
 * connection serves row by row, and Stock, read from an in-memory NoSQL store. connection() wires
 * both into an ExternalConnectionsManager, maps their fields to columns and seeds Goods. Each test
 * then runs one query through rows() and compares every column of every row. A failing source must
 * surface as an execution exception and leave every recorded JDBC connection closed.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.nosql.INoSqlStore
import com._1c.dmf.nosql.NoSqlStoreType
import com._1c.dmf.source.CustomSource
import com._1c.dmf.source.CustomSourceId
import com._1c.dmf.source.IRow
import com._1c.dmf.source.IRowSet
import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.SourceIdentifier
import com._1c.dmf.source.Sources
import com._1c.dmf.sourceframework.ICustomSourceConnection
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.IExternalView
import com.e1c.g5.datalayer.views.INoSqlView
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.base.PrimitiveG5Type
import java.math.BigDecimal
import java.sql.Connection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Views of the caller's custom source (Prices) and NoSQL store (Stock) on H2, alone and joined with Goods. */
class ExternalSourcesTest {
    /**
     * This name is used in FROM clauses, in the custom connection's name list and as a key of
     * externalMappings, so all three must match.
     */
    private val prices = LongName.unqualified("Prices")
    /**
     * This name plays the same three roles for the NoSQL store, whose view reuses the mapping of
     * Prices.
     */
    private val stock = LongName.unqualified("Stock")
    /**
     * The object overrides nothing, so every member of IExternalExpressionSlicer keeps its
     * default.
     */
    private val slicer = object : IExternalExpressionSlicer {}

    /** A view of Code and Amount (numbers), read from the columns of those names. */
    private open class View(override val name: LongName) : IExternalView {
        /**
         * Both fields accept only Decimal, and toField(this) binds each to the view being built.
         */
        override val fields = listOf("Code", "Amount").map {
            FieldData(ShortName.unqualified(it), ShortName.unqualified(it), TypeDomain(setOf(PrimitiveG5Type.Decimal))).toField(this)
        }
    }

    /**
     * NoSqlView keeps the two Decimal fields of View and adds INoSqlView, for the store connection
     * below.
     */
    private class NoSqlView(name: LongName) : View(name), INoSqlView

    /** The caller's price list: its rows, or the failure [error]. */
    internal class PriceList(private val error: String? = null) : ICustomConnection {
        /**
         * If error is set, the failure is thrown when the source is opened, before any row set
         * exists.
         */
        override val sourceConnection = ICustomSourceConnection {
            error?.let { throw IllegalStateException(it) }
            // The three rows are (1, 2.50), (2, 4) and (3, 1), with the values in the column order
            // declared by getDbColumns.
            val rows = listOf(listOf(BigDecimal(1), BigDecimal("2.50")), listOf(BigDecimal(2), BigDecimal(4)), listOf(BigDecimal(3), BigDecimal.ONE))
            object : IRowSet {
                // The cursor starts before the first row, so the first next() moves it to index 0.
                var at = -1
                // next() returns true for indexes 0 to 2 and false once at reaches 3. getRow is
                // only valid after a true result.
                override fun next() = ++at < rows.size
                // getRow returns a row whose argument is the column index into the current row.
                override fun getRow() = IRow { rows[at][it] }
                override fun close() {}
            }
        }

        /**
         * This declares Code and Amount as BigDecimal columns, in the order that matches the
         * indexes read by IRow.
         */
        override fun getDbColumns(conversionsProvider: IDBMSSpecificConversionsProvider) = Sources.orderedColumns(
            listOf(SourceIdentifier.sourceName("Code"), SourceIdentifier.sourceName("Amount")),
            listOf<Class<*>>(BigDecimal::class.java, BigDecimal::class.java)
        )

        override fun convertQuery(
            conversionsProvider: IDBMSSpecificConversionsProvider, select: SelectStatement,
            externalSubExpressions: Map<ShortName, ExternalSubExpression>, alias: SourceIdentifier, id: CustomSourceId,
            getSourceExpression: (IExpression) -> SourceExpression
        ): CustomSource = throw UnsupportedOperationException()
    }

    /** The caller's store of documents. */
    private val store = object : INoSqlStore {
        // The store holds two documents with Int values. The NoSQL test expects them back as
        // BigDecimal, as the Decimal field types require.
        override fun getType() = NoSqlStoreType.XODUS
        override fun getAllData(): Iterable<Map<String, Any>> = listOf(mapOf("Code" to 2, "Amount" to 7), mapOf("Code" to 3, "Amount" to 0))
    }

    /**
     * This function is internal so that TextApiTest can build the same wiring. priceList defaults
     * to a healthy source, and opened collects the JDBC connections of the H2 database for the
     * failure test.
     */
    internal fun connection(db: String, priceList: PriceList = PriceList(), opened: MutableList<Connection> = mutableListOf()): TreeSqlConnection {
        val external = ExternalConnectionsManager(listOf(
            ExternalCustomConnection(listOf(prices), CustomConnectionInfo({ priceList }, G5TypesMapping(false), G5TypeMirrorRegistry, slicer)) {
                // The factory of the custom connection returns a list of one view, named Prices.
                listOf(View(prices))
            },
            ExternalNoSqlConnection(listOf(stock), NoSqlConnectionInfo(store, G5TypesMapping(false), G5TypeMirrorRegistry, slicer)) {
                NoSqlView(stock)
            }
        ))
        // Each field name is mapped through G5DbFieldEssence.NUMBER to the column of the same
        // name, and this single mapping is shared by Prices and Stock.
        val mapping = ViewMapping("", listOf("Code", "Amount").associate {
            ShortName.unqualified(it) to FieldMapping(listOf(mapOf(G5DbFieldEssence.NUMBER to it)))
        })
        return h2Connection(db, opened, external = external, externalMappings = mapOf(prices to mapping, stock to mapping)).apply {
            // Goods gets codes 1 (Tea) and 2 (Milk), which the join tests match against price
            // codes.
            executeDml("INSERT INTO Goods (Code, Name) VALUES (1, 'Tea'), (2, 'Milk')")
        }
    }

    /**
     * Every column of each row is read through read, which defaults to ITreeSqlRow::get. use
     * closes the row set once the rows are mapped.
     */
    private fun TreeSqlConnection.rows(text: String, vararg parameters: Pair<String, Any?>, read: (ITreeSqlRow, Int) -> Any? = ITreeSqlRow::get) =
        executeQuery(text, HostParameterContainer.of(*parameters), UserNamespaceContext, null).use { rows -> rows.map { row -> rows.columnsInfo.indices.map { read(row, it) } } }

    @Test
    fun `a custom source view queried alone with a filter`() {
        // Amount > 2 keeps (1, 2.50) and (2, 4). Code IN (2, 3) then leaves only (2, 4).
        assertEquals(listOf(listOf(BigDecimal(2), BigDecimal(4))), connection("custom").rows(
            "SELECT p.Code, p.Amount FROM Prices p WHERE p.Amount > &Min AND p.Code IN (&Codes)", "Min" to BigDecimal(2), "Codes" to listOf(BigDecimal(2), BigDecimal(3))
        ))
    }

    @Test
    fun `a NoSQL store view queried alone`() {
        // Both store documents come back sorted by Code, including the one whose Amount is 0.
        assertEquals(
            listOf(listOf(BigDecimal(2), BigDecimal(7)), listOf(BigDecimal(3), BigDecimal(0))),
            connection("noSql").rows("SELECT s.Code, s.Amount FROM Stock s ORDER BY s.Code")
        )
    }

    @Test
    fun `a custom source view joined with a DB table`() {
        // Tea (1) pairs with 2.50 and Milk (2) pairs with 4, while price 3 has no goods row. The
        // value is expected as 2.5 because BigDecimal equality counts scale.
        assertEquals(
            listOf(listOf("Milk", BigDecimal(4)), listOf("Tea", BigDecimal("2.5"))),
            connection("join").rows("SELECT g.Name, p.Amount FROM Goods g INNER JOIN Prices p ON p.Code = g.Code ORDER BY g.Name")
        )
    }

    @Test
    fun `an error of the custom source comes back as an execution exception and the DB connection is released`() {
        val opened = mutableListOf<Connection>()
        val connection = connection("error", PriceList("price list offline"), opened)
        val error = assertFailsWith<TreeSqlExecutionException> { connection.rows("SELECT p.Code FROM Prices p") }
        // The message is taken from the root of the cause chain, which must be the one thrown by
        // sourceConnection.
        assertEquals("price list offline", generateSequence<Throwable>(error) { it.cause }.last().message)
        // Every JDBC connection recorded in opened must be closed after the failure.
        assertTrue(opened.all { it.isClosed })
    }

    @Test
    fun `FULL JOIN of DB tables runs through the source route on H2`() {
        // Milk (2) matches Tea (1), and the two unmatched sides give (Tea, null) and (null, Milk).
        // The rows are compared as a set because the query has no ORDER BY. getStringOrNull makes
        // null cells null.
        assertEquals(
            setOf(listOf("Milk", "Tea"), listOf("Tea", null), listOf(null, "Milk")),
            connection("full").rows("SELECT a.Name, b.Name FROM Goods a FULL JOIN Goods b ON a.Code = b.Code + 1", read = ITreeSqlRow::getStringOrNull).toSet()
        )
    }
}
