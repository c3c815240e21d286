package com._1c.dmf.sourceframework

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.source.*
import com._1c.dmf.source.SourceIdentifier.sourceName
import com._1c.dmf.source.aggregate.SourceAggregateFunctions.count
import com._1c.dmf.source.aggregate.SourceAggregateFunctions.sum
import com._1c.dmf.source.expression.SourceExpressions.*
import com._1c.dmf.sourceframework.settings.SourceSettings
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sqlframework.JdbcSqlConnection
import java.math.BigDecimal
import java.sql.DriverManager
import kotlin.test.*

class SourceProcessorTest {
    private fun rowSet(rows: List<Array<Any?>>) = object : IRowSet {
        var at = -1
        override fun next() = ++at < rows.size
        override fun getRow() = IRow { rows[at][it] }
        override fun close() {}
    }

    @Test
    fun `a table filtered, full-joined with a custom source, grouped and ordered`() {
        val jdbc = DriverManager.getConnection("jdbc:h2:mem:sources")
        jdbc.createStatement().use {
            it.execute("CREATE TABLE ORDERS(ID INT, CUST VARCHAR(10), AMOUNT DECIMAL(10, 2))")
            it.execute("INSERT INTO ORDERS VALUES (1, 'a', 10), (2, 'b', 5), (3, 'a', 7), (4, 'c', 1), (5, 'x', -3)")
        }
        val customers = listOf<Array<Any?>>(arrayOf("a", "north"), arrayOf("b", "south"), arrayOf("d", "east"))
        val id = CustomSourceId("customers")
        val orders = Sources.tableSource(
            sourceName("o"), SqlIdentifier.name("ORDERS"), listOf("ID", "CUST", "AMOUNT").map(SqlIdentifier::name),
            listOf(Int::class.javaObjectType, String::class.java, BigDecimal::class.java)
        )
        val custom = Sources.customSource(
            sourceName("c"), id,
            Sources.orderedColumns(listOf(sourceName("NAME"), sourceName("REGION")), listOf(String::class.java, String::class.java))
        )
        val region = column("c", "REGION")
        var tree: Source = Sources.filteredSource(orders, greater(column("o", "AMOUNT"), constant(BigDecimal.ZERO)))
        tree = Sources.joinedSources(JoinedSources.JoinType.FULL, tree, custom, eq(column("o", "CUST"), column("c", "NAME")))
        tree = Sources.groupBySource(tree, listOf(region))
        tree = Sources.projectionSource(
            sourceName("q"), tree,
            Sources.orderedColumns(
                listOf("R", "S", "N").map(::sourceName),
                listOf(region, aggregate(sum(column("o", "AMOUNT"), false)),
                    cast(aggregate(count(column("o", "ID"), false)), BigDecimal::class.java))
            )
        )
        tree = Sources.orderedSource(tree, listOf(Sources.orderBy(column("q", "R"), OrderedSource.Order.ASC)))
        fun run(connection: ICustomSourceConnection, read: (IRowSet) -> Unit) = SourceProcessorFactory().create(
            SourceSettings.builder().build(), mapOf(SqlSourceId.defaultId() to JdbcSqlConnection(jdbc, DatabaseType.H2)),
            mapOf(id to SourceProcessorDelegate.forJava(connection)), emptyMap(), null
        ).execute(tree).use(read)

        val result = mutableListOf<String>()
        run({ rowSet(customers) }) { rows ->
            while (rows.next()) result += (0..2).joinToString(" ") {
                val value = rows.row.getObject(it)
                (value as? BigDecimal)?.stripTrailingZeros()?.toPlainString() ?: "$value"
            }
        }
        assertEquals(listOf("null 1 1", "east null 0", "north 17 2", "south 5 1"), result)

        // A failing custom source fails the reading of the values.
        run({ throw IllegalStateException("down") }) { rows ->
            rows.next()
            assertFailsWith<SourceException> { rows.row.getObject(0) }
        }
        jdbc.close()
    }
}
