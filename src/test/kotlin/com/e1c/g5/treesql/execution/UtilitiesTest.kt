/*
 * Tests connection utilities against a fresh H2 database per call, holding view Goods over four
 * rows. Covered are completing a sort order and building cursor conditions, deducing parameter
 * types, and reusing processed queries from the cache. Also covered are access control, refusing
 * oversized values, and turning a database assertion into an execution error. The view provider
 * counts its lookups, which the cache test uses to tell whether a query was processed again. Each
 * test builds its connection, runs TreeSQL text or an AST, and compares the first column of the
 * rows or the error.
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
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.customsource.ValueBasedSourceField
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.PlainViewProvider
import com.e1c.g5.datalayer.views.impl.TableView
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.treesql.SingleValueParameterType
import com.e1c.g5.treesql.ValueListParameterType
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.cursor.CursorBuilder
import com.e1c.g5.treesql.cursor.CursorDirection
import com.e1c.g5.treesql.cursor.NullsOrder
import com.e1c.g5.treesql.cursor.OrderItem
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5.treesql.lang.execution.AccessControlCachePartition
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ProtectionPredicate
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.PrimitiveG5Type
import java.math.BigDecimal
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class UtilitiesTest {
    private fun n(name: String) = ShortName.unqualified(name)

    /** How many times the views were looked up by name. */
    private var lookups = 0

    /** A connection to a new H2 database with view Goods (Id, Name, Price) over table GOODS with four rows. */
    private fun connection(accessControl: IAccessControl = AllAccess): TreeSqlConnection {
        // nanoTime gives every call its own database name, and DB_CLOSE_DELAY=-1 keeps the
        // database after the setup connection closes.
        val url = "jdbc:h2:mem:utils${System.nanoTime()};DB_CLOSE_DELAY=-1"
        DriverManager.getConnection(url).use {
            it.createStatement().execute("CREATE TABLE GOODS (ID NUMERIC(10), NAME VARCHAR(5), PRICE NUMERIC(10, 2))")
            // The rows cover the cases the tests rely on: Milk has no price, Id 3 has no name, and
            // Tea and Salt share the price 5.
            it.createStatement().execute("INSERT INTO GOODS VALUES (1, 'Tea', 5), (2, 'Milk', NULL), (3, NULL, 20), (4, 'Salt', 5)")
        }
        val types = mapOf("Id" to PrimitiveG5Type.Decimal, "Name" to PrimitiveG5Type.String, "Price" to PrimitiveG5Type.Decimal)
        val essences = mapOf("Id" to G5DbFieldEssence.NUMBER, "Name" to G5DbFieldEssence.STRING, "Price" to G5DbFieldEssence.NUMBER)
        val goods = LongName.unqualified("Goods")
        // Every field also allows null, matching the NULL cells; only Price carries a descriptor,
        // which comes from digits.
        val view = TableView(goods, types.map { (f, t) -> FieldData(n(f), n(f), TypeDomain(setOf(t, NullG5Type), digits(f, t))) })
        // Each view field maps to the upper-case column of the same name through a single essence.
        val mapping = ViewMapping("GOODS", essences.map { (f, e) -> n(f) to FieldMapping(listOf(mapOf(e to f.uppercase()))) }.toMap())
        return TreeSqlConnection(
            { JdbcSqlConnection(DriverManager.getConnection(url), DatabaseType.H2) }, DatabaseType.H2,
            object : IViewProvider by PlainViewProvider(listOf(view)) {
                // findView builds a new provider per call and counts each lookup; every other
                // IViewProvider member goes to the delegate.
                override fun findView(ownerName: QNames?, name: LongName) = PlainViewProvider(listOf(view)).findView(ownerName, name).also { lookups++ }
            }, PlainViewMappingProvider(mapOf(goods to mapping)), ExternalConnectionsManager(emptyList()), accessControl = accessControl
        )
    }

    private fun digits(field: String, type: PrimitiveG5Type) =
        if (field == "Price") mapOf<IG5Type, TypeDescriptor>(type to DecimalTypeDescriptor.create(8, 2)) else emptyMap()

    /**
     * Returns only the first column of each row; use closes the result once the rows are read.
     */
    private fun TreeSqlConnection.query(text: String, vararg parameters: Pair<String, Any?>) =
        executeQuery(text, HostParameterContainer.of(*parameters), UserNamespaceContext, null).use { it.map { row -> row[0] } }

    @Test
    fun `job 14 - the order is completed with the selected fields, cursor conditions select the rows past a row`() {
        val connection = connection()
        val g = n("g")
        // Builds SELECT * FROM Goods g with an optional WHERE, as an AST rather than text.
        fun select(where: IExpression? = null) =
            SelectStatement(listOf(UnionPart(listOf(AsteriskSelectListItem()), listOf(NamedFromListItem(LongName.unqualified("Goods"), g)), where)))
        // Given only Price DESC, the order is completed with the remaining selected fields, Id and
        // Name, in field order and ascending.
        val order = connection.expandAutoOrder(select(), listOf(OrderItem(FieldExpression(g, n("Price")), OrderDirection.DESC)))
        assertEquals(listOf("Price DESC", "Id ASC", "Name ASC"), order.map { "${(it.expression as FieldExpression).field} ${it.direction}" })
        // Price DESC, Id: NULLS FIRST gives 3 (20), 1 (5), 4 (5), 2 (NULL); NULLS LAST gives 2, 3, 1, 4.
        fun ids(terms: List<IExpression>) = connection.executeQuery(select(LogicalMultiExpression.Description.create(LogicalOperator.OR, *terms.toTypedArray())))
            .use { rows -> rows.map { (it[0] as BigDecimal).toInt() }.toSet() }
        // row1 holds the Price, Id and Name of row 1 in the order of the sort items; row2 does the
        // same for row 2, whose price is null.
        val row1 = listOf(ConstantExpression.number(5), ConstantExpression.number(1), ConstantExpression.stringConst("Tea"))
        val row2 = listOf(ConstantExpression.nullConst(), ConstantExpression.number(2), ConstantExpression.stringConst("Milk"))
        // ids joins the condition's terms with OR and collects the matching Ids. These three
        // results follow the order 3, 1, 4, 2. Forward from row 1 without the row itself gives 4
        // and 2. Backward with the last argument true includes row 1 itself, giving 3 and 1.
        // Backward from row 2 gives every other row.
        assertEquals(setOf(4, 2), ids(connection.createCursorCondition(order, row1, CursorDirection.Forward, false)))
        assertEquals(setOf(3, 1), ids(connection.createCursorCondition(order, row1, CursorDirection.Backward, true)))
        assertEquals(setOf(3, 1, 4), ids(connection.createCursorCondition(order, row2, CursorDirection.Backward, false)))
        // Builds the same conditions with NullsOrder.Last, so the order becomes 2, 3, 1, 4.
        // Forward from row 1 leaves only 4, backward from it gives 2 and 3, and forward from row 2
        // gives the other three.
        fun last(values: List<ConstantExpression>, direction: CursorDirection) = ids(CursorBuilder.createCursorCondition(
            G5TypeMirrorRegistry, BaseValueConverter(G5TypeMirrorRegistry), NullsOrder.Last, order, values, direction, false
        ))
        assertEquals(setOf(4), last(row1, CursorDirection.Forward))
        assertEquals(setOf(2, 3), last(row1, CursorDirection.Backward))
        assertEquals(setOf(3, 1, 4), last(row2, CursorDirection.Forward))
    }

    @Test
    fun `job 15 - parameter types are deduced from their uses, single values and value lists`() {
        // Each parameter's type comes from its use. Compared with Price it is a decimal, inside IN
        // it is a list of decimals, matched by LIKE it is a string, and standing alone as a
        // condition it is a boolean.
        val types = connection().deduceParameterTypes(
            "SELECT g.Id FROM Goods g WHERE g.Price > &Min AND g.Id IN (&Ids) AND g.Name LIKE &Mask AND &Flag"
        )
        assertEquals(mapOf(
            n("Min") to SingleValueParameterType(setOf(PrimitiveG5Type.Decimal)), n("Ids") to ValueListParameterType(setOf(PrimitiveG5Type.Decimal)),
            n("Mask") to SingleValueParameterType(setOf(PrimitiveG5Type.String)), n("Flag") to SingleValueParameterType(setOf(PrimitiveG5Type.Boolean))
        ), types)
    }

    @Test
    fun `job 16 - a repeated text with other parameter values hits the cache and returns the rows for its own values`() {
        val connection = connection()
        val text = "SELECT g.Id FROM Goods g WHERE g.Price = &Price ORDER BY g.Id"
        // Rows 1 and 4 have price 5. This first run parses and processes the text, so the snapshot
        // below includes its view lookups.
        assertEquals(listOf<Any>(BigDecimal(1), BigDecimal(4)), connection.query(text, "Price" to BigDecimal(5)))
        val processed = lookups
        // Same text with another value of the same type: no lookups happen, yet the result, row 3,
        // is computed for the new value.
        assertEquals(listOf<Any>(BigDecimal(3)), connection.query(text, "Price" to BigDecimal(20)))
        assertEquals(processed, lookups) // neither parsed nor processed again
        // A string value changes the parameter type, so the text is processed again, and comparing
        // it with the decimal Price fails validation.
        assertFailsWith<TreeSqlValidationException> { connection.query(text, "Price" to "x") } // other types: processed again
        // The text is parsed outside the connection, so the loop below runs the same AST object
        // under each cache setting.
        val select = TreeSqlParserFactory.create(G5TypeMirrorRegistry, UserNamespaceContext, null, LangAlias.EN, false, false)
            .parseBatch(text).nodeInfo.node.statements.single() as SelectStatement
        for (usage in TreeSqlCacheUsage.values()) {
            fun run(price: Int) = connection.executeQuery(select, ParameterContainer(mapOf(n("Price") to BigDecimal(price))),
                TreeSqlExecuteOptions.create(usage, namespaceContext = UserNamespaceContext)).use { it.map { row -> row[0] } }
            // A first run with price 20 lets the statement be cached before the counted run with
            // price 5.
            run(20)
            val before = lookups
            assertEquals(listOf<Any>(BigDecimal(1), BigDecimal(4)), run(5))
            // Only TRUE reuses the processed statement; with every other value the views are
            // looked up again.
            assertEquals(usage == TreeSqlCacheUsage.TRUE, lookups == before, "$usage") // AUTO: the AST is not sealed
        }
    }

    @Test
    fun `job 20 - access control denies views and filters rows, value-based sources pass by it`() {
        // This control allows only reading and adds the predicate Id < 3 to every view.
        val accessControl = object : IAccessControl {
            override fun isPrivilegeGranted(view: LongName, operation: ViewOperation) = operation == ViewOperation.READ
            override fun getReadPredicate(view: LongName) = ProtectionPredicate(
                CompareExpression(CompareOperator.LESS, FieldExpression(null, n("Id")), ConstantExpression.number(3))
            )
            override fun hasReadPredicate(view: LongName) = true
            override val cachePartition = AccessControlCachePartition.REGULAR
            override val readPredicateArguments = emptyMap<ShortName, Any>()
        }
        val connection = connection(accessControl)
        // The predicate drops rows 3 and 4, leaving Tea and Milk in Id order.
        assertEquals(listOf<Any>("Tea", "Milk"), connection.query("SELECT g.Name FROM Goods g ORDER BY g.Id"))
        // DELETE is not READ, so the statement fails validation, and the message names the view.
        val error = assertFailsWith<TreeSqlValidationException> { connection.executeDml("DELETE FROM Goods") }
        assertTrue(error.message!!.contains("Goods"), error.message)
        // a value-based source passes by an access control that denies every right and filters every view
        val denied = connection(object : IAccessControl by accessControl {
            override fun isPrivilegeGranted(view: LongName, operation: ViewOperation) = false
        })
        assertFailsWith<TreeSqlValidationException> { denied.query("SELECT g.Id FROM Goods g") }
        // The source has one decimal field, Id, and each element of the parameter's list becomes a
        // one-value row.
        val services = object : IValueBasedSourceServices {
            override fun getFields(value: Any?) = listOf(ValueBasedSourceField(n("Id"), n("Id"), TypeDomain(setOf(PrimitiveG5Type.Decimal))))
            override fun getRows(value: Any?) = (value as List<*>).map { listOf(it) }
        }
        // Id 4 comes back although the predicate Id < 3 would remove it, and the query runs
        // although no privilege is granted, so neither check applies to a value-based source.
        assertEquals(listOf<Any>(BigDecimal(4), BigDecimal(1)), denied.executeArbitraryUserQuery(null, "SELECT r.Id FROM &Rows r ORDER BY r.Id DESC",
            HostParameterContainer.of("Rows" to listOf(BigDecimal(1), BigDecimal(4))), valueBasedSourceServices = services).use { it.map { row -> row[0] } })
    }

    @Test
    fun `job 21 - a value too large for its field is refused, constant sub-expressions are computed`() {
        val connection = connection()
        val error = assertFailsWith<TreeSqlComputationException> {
            // 123456789 has nine integer digits, too many for Price, and the insert fails with
            // TreeSqlComputationException.
            connection.executeDml("INSERT INTO Goods (Id, Price) VALUES (5, &Price)", HostParameterContainer.of("Price" to BigDecimal("123456789")))
        }
        // The message is compared in full, so any change to its wording breaks this test.
        assertEquals("Переполнение числа: значение не помещается в заданную разрядность.", error.message)
        // 12345678.5 has eight integer digits, is accepted, and updates exactly the one row with
        // Id 2.
        assertEquals(1, connection.executeDml("UPDATE Goods g SET Price = &Price WHERE g.Id = 2", HostParameterContainer.of("Price" to BigDecimal("12345678.5"))))
        // (2 * 3 - 1) / 1 is 5, so the rows priced 5, Ids 1 and 4, come back.
        assertEquals(listOf<Any>(BigDecimal(1), BigDecimal(4)), connection.query("SELECT g.Id FROM Goods g WHERE g.Price = (2 * 3 - 1) / 1 ORDER BY g.Id"))
    }

    @Test
    fun `a failed assertion with a JSON message fails with its text`() {
        // The extra URL setting rides along in the database name. h2Connection splits the DDL at
        // ';', so FAIL is registered for fail below before the view that calls it on each of two
        // rows.
        val connection = h2Connection("assert${System.nanoTime()};LAZY_QUERY_EXECUTION=TRUE", ddl = "CREATE ALIAS FAIL FOR " +
            "\"${UtilitiesTest::class.java.name}.fail\"; CREATE VIEW Goods AS SELECT FAIL(X) Code, 'x' Name FROM SYSTEM_RANGE(1, 2)")
        val error = assertFailsWith<TreeSqlExecutionException> {
            // toList reads the rows, so FAIL runs and its SQLException reaches the connection.
            connection.executeQuery("SELECT g.Code FROM Goods g", UserNamespaceContext, null).use { it.toList() }
        }
        // The expected text is the ru entry of the JSON between the markers, with its escapes
        // resolved.
        assertEquals("Нет \"цены\"!", error.message)
    }

    companion object {
        /** Fails an assertion with a message in JSON form. */
        @JvmStatic
        fun fail(x: Int): BigDecimal = throw SQLException("#TREESQL_ASSERT#{\"en\": \"No price\", \"ru\": \"Нет \\\"цены\\\"\\u0021\"}#TREESQL_ASSERT#")
    }
}
