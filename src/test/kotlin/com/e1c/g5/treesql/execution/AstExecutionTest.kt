/*
 * Runs queries and DML built as AST objects against an in-memory H2 table through
 * TreeSqlConnection. The tests check rows, row counts, batches and row-set behaviour. The init
 * block creates and fills GOODS, then describes it as the view Goods with nullable fields mapped
 * one to one onto columns. The connection receives a factory that opens a fresh JDBC connection to
 * the same URL. Tests change the data, so each instance depends on its own database.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.JdbcSqlConnection
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.PlainViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.PlainViewProvider
import com.e1c.g5.datalayer.views.impl.TableView
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.PrimitiveG5Type
import java.math.BigDecimal
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AstExecutionTest {
    /**
     * The nanoTime suffix gives each instance its own database. DB_CLOSE_DELAY=-1 keeps it alive
     * after the setup connection closes; otherwise H2 would drop the table.
     */
    private val url = "jdbc:h2:mem:ast${System.nanoTime()};DB_CLOSE_DELAY=-1"
    private val goods = LongName.unqualified("Goods")
    private val connection: TreeSqlConnection

    init {
        DriverManager.getConnection(url).use {
            it.createStatement().execute("CREATE TABLE GOODS (ID NUMERIC(10), NAME VARCHAR(50), PRICE NUMERIC(10, 2))")
            // Row 3 has a NULL name and a price of 20, which the NULL checks below rely on.
            it.createStatement().execute("INSERT INTO GOODS VALUES (1, 'Tea', 5.50), (2, 'Coffee', 12.00), (3, NULL, 20)")
        }
        // Every field's domain includes NullG5Type, so NULL is a valid value of each field.
        fun field(name: String, type: PrimitiveG5Type) =
            FieldData(n(name), n(name), TypeDomain(setOf(type, NullG5Type)))
        val view = TableView(goods, listOf(field("Id", PrimitiveG5Type.Decimal), field("Name", PrimitiveG5Type.String), field("Price", PrimitiveG5Type.Decimal)))
        // One slot that maps a single essence to one column.
        fun column(essence: G5DbFieldEssence, name: String) = FieldMapping(listOf(mapOf(essence to name)))
        val mapping = ViewMapping("GOODS", mapOf(
            n("Id") to column(G5DbFieldEssence.NUMBER, "ID"), n("Name") to column(G5DbFieldEssence.STRING, "NAME"),
            n("Price") to column(G5DbFieldEssence.NUMBER, "PRICE")
        ))
        connection = TreeSqlConnection(
            { JdbcSqlConnection(DriverManager.getConnection(url), DatabaseType.H2) }, DatabaseType.H2,
            PlainViewProvider(listOf(view)), PlainViewMappingProvider(mapOf(goods to mapping))
        )
    }

    private fun n(name: String) = ShortName.unqualified(name)
    private fun f(name: String) = FieldExpression(n("g"), n(name))
    private fun p(name: String) = ParameterExpression(n(name))
    private fun params(vararg values: Pair<String, Any?>) = ParameterContainer(values.associate { n(it.first) to it.second })
    private fun from() = NamedFromListItem(goods, n("g"))

    /**
     * Reads Name and Price from Goods under alias g, filtered by the given condition and ordered
     * by Price descending.
     */
    private fun select(where: CompareExpression) = SelectStatement(
        listOf(UnionPart(listOf(ExpressionSelectListItem(f("Name"), null), ExpressionSelectListItem(f("Price"), null)), listOf(from()), where)),
        orderBy = listOf(ExpressionWithDirection(f("Price"), OrderDirection.DESC))
    )

    @Test
    fun `query as AST returns the rows of the view`() {
        // Price > 10 keeps row 3 (20) and Coffee (12), with 20 first under the descending order.
        val rows = connection.executeQuery(select(CompareExpression(CompareOperator.GREATER, f("Price"), p("Min"))), params("Min" to BigDecimal.TEN))
            .use { it.map { row -> row[0] to row.getNumber("Price") } }
        // A NULL name reads as NullG5Type.VALUE_INSTANCE, not as Kotlin null. Because BigDecimal
        // equality counts scale, the expected 20 and 12 have scale 0, unlike the NUMERIC(10, 2)
        // column.
        assertEquals(listOf(NullG5Type.VALUE_INSTANCE to BigDecimal("20"), "Coffee" to BigDecimal("12")), rows)
        val error = assertFailsWith<TreeSqlValidationException> {
            // Comparing the string Name with the number 1 must be rejected as a validation error.
            connection.executeQuery(select(CompareExpression(CompareOperator.EQ, f("Name"), ConstantExpression.number(1))))
        }
        // The message text is Russian, the incompatible-types wording.
        assertTrue(error.message!!.contains("Несовместимые типы"), error.message)
    }

    @Test
    fun `DML as AST returns row counts`() {
        // Only Id and Name are given, so Price of the new row stays NULL.
        val insert = InsertValuesStatement(goods, listOf(n("Id"), n("Name")), listOf(listOf(ExpressionInsertValue(p("Id")), ExpressionInsertValue(p("Name")))))
        assertEquals(1, connection.executeDml(insert, params("Id" to BigDecimal(4), "Name" to "Milk")))
        val raise = SetExpressionsFieldValue(listOf(n("Price")), listOf(ArithmeticExpression(ArithmeticOperation.ADDITION, f("Price"), ConstantExpression.number(1))))
        // Price < 15 matches Tea (5.50) and Coffee (12.00), so the count is 2. Milk's NULL price
        // does not satisfy the comparison, and row 3 (20) is too high.
        assertEquals(2, connection.executeDml(UpdateStatement(from(), listOf(raise), where = CompareExpression(CompareOperator.LESS, f("Price"), p("Max"))), params("Max" to BigDecimal(15))))
        assertEquals(1, connection.executeDml(DeleteStatement(from(), where = CompareExpression(CompareOperator.EQ, f("Name"), p("Name"))), params("Name" to "Milk")))
    }

    @Test
    fun `DML batch runs a statement for each parameter set`() {
        val insert = InsertValuesStatement(goods, listOf(n("Id"), n("Name")), listOf(listOf(ExpressionInsertValue(p("Id")), ExpressionInsertValue(p("Name")))))
        // One statement runs with two parameter sets, inserting Ids 7 and 8.
        connection.executeDmlBatchBase(insert, listOf(params("Id" to BigDecimal(7), "Name" to "Juice"), params("Id" to BigDecimal(8), "Name" to "Water")))
        // This overload takes statements that need no parameters; it removes Id 7.
        connection.executeDmlBatch(listOf(DeleteStatement(from(), where = CompareExpression(CompareOperator.EQ, f("Id"), ConstantExpression.number(7)))))
        // Ids above 3 now leave only Water. Its NULL price does not matter, since there is just
        // one row.
        val names = connection.executeQuery(select(CompareExpression(CompareOperator.GREATER, f("Id"), p("Id"))), params("Id" to BigDecimal(3)))
            .use { it.map { row -> row.getString(0) } }
        assertEquals(listOf("Water"), names)
    }

    @Test
    fun `row set gives values by index and name, NULL, and refuses reading when closed`() {
        // Id = 3 selects the row with the NULL name.
        val rowSet = connection.executeQuery(select(CompareExpression(CompareOperator.EQ, f("Id"), p("Id"))), params("Id" to BigDecimal(3)))
        assertEquals(listOf(n("Name"), n("Price")), rowSet.columnsInfo.map { it.name })
        val row = rowSet.iterator().next()
        // getStringOrNull turns NULL into Kotlin null, unlike row[0] in the first test.
        assertNull(row.getStringOrNull("Name"))
        assertEquals(BigDecimal("20"), row[n("Price")])
        rowSet.close()
        assertTrue(rowSet.isClosed())
        // The iterator is taken before close, so the test shows that closing invalidates an
        // iterator already handed out.
        val closed = connection.executeQuery(select(CompareExpression(CompareOperator.EQ, f("Id"), p("Id"))), params("Id" to BigDecimal(3)))
        val iterator = closed.iterator()
        closed.close()
        assertFailsWith<TreeSqlExecutionException> { iterator.hasNext() }
    }
}
