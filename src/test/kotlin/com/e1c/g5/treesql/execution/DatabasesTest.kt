package com.e1c.g5.treesql.execution

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.dsl.HostParameterContainer
import org.threeten.bp.LocalDateTime
import java.io.File
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** PostgreSQL (at TREESQL_PG_URL, as `.ci/postgres.sh` sets it up) and SQLite run the rewritten statements. */
class DatabasesTest {
    /**
     * 'T_x' holds a literal underscore, which only the escaped pattern 'T\_%' picks out alone.
     */
    private val rows = "INSERT INTO Goods VALUES (1, 'Tea'), (2, 'tea cup'), (3, 'Milk'), (4, 'T_x')"

    private fun TreeSqlConnection.values(text: String, vararg parameters: Pair<String, Any?>) =
        executeQuery(text, HostParameterContainer.of(*parameters), UserNamespaceContext, null).use { it.map { row -> row[0] } }

    private fun check(connection: TreeSqlConnection) {
        // LIKE (a case-insensitive regex match on PostgreSQL, from a constant or from a parameter at bind time)
        assertEquals(listOf("T_x"), connection.values("SELECT Name FROM Goods WHERE Name LIKE 'T\\_%'"))
        // 'tea cup' is expected for 'T%', so on both databases this match ignores case.
        assertEquals(listOf("Tea", "tea cup", "T_x"), connection.values("SELECT Name FROM Goods WHERE Name LIKE &P ORDER BY Code", "P" to "T%"))
        // An empty pattern matches no row, because no Name is empty.
        assertEquals(listOf(), connection.values("SELECT Name FROM Goods WHERE Name LIKE &P", "P" to ""))
        // arithmetic and aggregates (cast to their computed types on PostgreSQL), IsNull
        assertEquals(listOf(BigDecimal(2)), connection.values("SELECT Code FROM Goods WHERE Name LIKE '%cup' AND Code / 4 = 0.5"))
        // The Codes are 1 to 4, none NULL, so the average is 10 / 4 = 2.5.
        assertEquals(listOf(BigDecimal("2.5")), connection.values("SELECT AVG(IsNull(Code, 0)) FROM Goods"))
        // functions under the names of the DBMS; a cast cuts strings (a substring on PostgreSQL); dates (the source route on SQLite)
        assertEquals(listOf(BigDecimal("3.66")), connection.values("SELECT StringLength(CAST(Name AS String(3))) + IntPart(Code / 4) + Trunc(Code / 3, 2) FROM Goods WHERE Code = 2"))
        // 2024-01-31 plus Code 2 days crosses the month end to 2024-02-02.
        assertEquals(listOf(LocalDateTime.of(2024, 2, 2, 10, 0)), connection.values("SELECT AddDays(DATETIME '2024-01-31T10:00', Code) FROM Goods WHERE Code = 2"))
        // date-time functions (the source route on SQLite but for DateTimeConstruction); instants (the source route everywhere)
        assertEquals(listOf(LocalDateTime.of(2024, 3, 2, 10, 20, 30, 5000000)),
            connection.values("SELECT DateTimeConstruction(2024, 3, Code, 10, 20, 30, 5000000) FROM Goods WHERE Code = 2"))
        // The month becomes Code + 3 = 5, giving 2024-05-01. The end of that quarter is 2024-06-30
        // 23:59:59.
        assertEquals(listOf(LocalDateTime.of(2024, 6, 30, 23, 59, 59)), connection.values(
            "SELECT DateTimePeriodEnd(DateTimePartChange(DateTime(2024, 3, 1, 10, 20, 30), 'Month', Code + 3), 'Quarter') FROM Goods WHERE Code = 2"))
        // 2024-05-15 is a Wednesday and its week starts on Monday 2024-05-13. The expected 1 means
        // weeks start on Monday and Monday is day 1.
        assertEquals(listOf(BigDecimal(1)), connection.values("SELECT DayOfWeek(DateTimePeriodStart(DATETIME '2024-05-15T10:20', 'Week')) FROM Goods WHERE Code = 2"))
        // 10:00 UTC is 13:00 in Europe/Moscow, which is UTC+3.
        assertEquals(listOf(LocalDateTime.of(2024, 3, 1, 13, 0)), connection.values(
            "SELECT InstantToDateTime(DateTimeToInstant(DATETIME '2024-03-01T10:00', 'UTC'), 'Europe/Moscow') FROM Goods WHERE Code = 2"))
        // FULL JOIN: through the source route
        assertEquals(listOf("tea cup"), connection.values("SELECT a.Name FROM Goods a FULL JOIN Goods b ON a.Code = b.Code + 1 WHERE a.Code = 2"))
        // tuples: compared and listed component by component, in SQL and through the source route; of other sizes refused
        for (from in listOf("Goods a", "Goods a FULL JOIN Goods b ON a.Code = b.Code")) assertEquals(listOf("Tea", "Milk"), connection.values(
            "SELECT a.Name FROM $from WHERE (a.Code, a.Name) IN ((1, 'Tea'), (3, 'Milk'), (4, 'x')) AND (a.Code, a.Name) < (3, 'N') ORDER BY a.Code"))
        // A pair compared with a triple is refused as a validation error.
        assertFailsWith<TreeSqlValidationException> { connection.values("SELECT Name FROM Goods WHERE (Code, Name) = (1, 'Tea', 2)") }
        // Round to tens (rewritten on SQLite)
        assertEquals(listOf(BigDecimal(20)), connection.values("SELECT Round(Code * 7, -1) FROM Goods WHERE Code = 3"))
    }

    @Test
    fun `PostgreSQL runs the rewritten statements`() {
        val env = System.getenv()
        // user and password are appended after '?', so TREESQL_PG_URL must not carry a query
        // string of its own.
        val url = (env["TREESQL_PG_URL"] ?: "jdbc:postgresql://127.0.0.1:5432/treesql") +
            "?user=${env["TREESQL_PG_USER"] ?: "treesql"}&password=${env["TREESQL_PG_PASSWORD"] ?: "treesql"}"
        // DROP IF EXISTS lets runs repeat against the same database, where Goods can remain from
        // an earlier run.
        val connection = h2Connection("pg", ddl = "DROP TABLE IF EXISTS Goods;CREATE TABLE Goods (Code DECIMAL(10), Name VARCHAR(50), " +
            "Mixed_T VARCHAR(40), Mixed_S VARCHAR(50), Mixed_N DECIMAL(10, 2));$rows", url = url, type = DatabaseType.POSTGRESQL, mixed = true)
        check(connection)
        // a field of several types: compared column by column; packed into JSONB for COUNT(DISTINCT)
        connection.executeDml("UPDATE Goods SET Mixed = CASE WHEN Code < 3 THEN Name ELSE Code / 2 END")
        // After the update, Mixed holds 'Tea' and 'tea cup' for Codes 1 and 2, and 1.5 and 2 for
        // Codes 3 and 4.
        assertEquals(listOf("Tea"), connection.values("SELECT Mixed FROM Goods WHERE Mixed = &P", "P" to "Tea"))
        // The four distinct values are 'Tea', 'tea cup', 1.5 and 2.
        assertEquals(listOf(BigDecimal(4)), connection.values("SELECT COUNT(DISTINCT Mixed) FROM Goods"))
    }

    @Test
    fun `SQLite runs the rewritten statements`() {
        // A new file each run, deleted when the JVM exits, so the SQLite DDL needs no DROP.
        val file = File.createTempFile("treesql", ".db").apply { deleteOnExit() }
        // SQLite's Goods has no Mixed columns, so only the shared checks run here.
        check(h2Connection("sqlite", ddl = "CREATE TABLE Goods (Code DECIMAL(10), Name VARCHAR(50));$rows", url = "jdbc:sqlite:$file", type = DatabaseType.SQLITE))
    }
}
