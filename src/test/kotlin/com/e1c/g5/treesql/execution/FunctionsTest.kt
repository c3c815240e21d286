/*
 * Runs built-in functions of strings, numbers and dates through executeQuery on H2 and compares
 * the printed rows. It then checks that bad calls fail validation with exact messages. Goods holds
 * one row (7, 'Coffee') and one row of NULLs, so each function is seen both with a value and with
 * NULL.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FunctionsTest {
    /**
     * identityHashCode makes the database name differ for each test instance.
     */
    private val connection = h2Connection("functions${System.identityHashCode(this)}",
        ddl = "CREATE TABLE Goods (Code DECIMAL(10), Name VARCHAR(50)); INSERT INTO Goods VALUES (7, 'Coffee'), (NULL, NULL)")

    /**
     * The overload used here takes no parameters. Each row becomes the list of all its columns,
     * and use closes the row set.
     */
    private fun query(text: String) =
        connection.executeQuery(text, UserNamespaceContext, null).use { rs -> rs.map { row -> rs.columnsInfo.indices.map { row[it] } } }

    @Test
    fun `functions of strings, numbers and dates called in text run on H2`() {
        // For code 7, the functions give 6 for 'Coffee', 'off' from position 2, and 7/3 rounded or
        // truncated to 2.33 and 2.3. IntPart(3.5) gives 3, and 91 rounded to tens gives 90.
        // Because 2024 is a leap year, DayOfYear gives 61, the added days land on 03-01, and
        // DiffDays gives 60.
        val rows = query("SELECT StringLength(g.Name), DbSubstring(g.Name, 2, 3), ISNULL(g.Name, 'none'), Round(g.Code / 3, 2), " +
            "Trunc(g.Code / 3, 1), IntPart(g.Code / 2), Round(g.Code * 13, -1), Year(DATE '2024-03-01'), DayOfYear(DATE '2024-03-01'), " +
            "AddDays(DATE '2024-02-28', 2), DiffDays(DATE '2024-01-01', DATE '2024-03-01') FROM Goods g ORDER BY g.Code")
        // The NULL row sorts first. Each function of a NULL column prints NULL, ISNULL gives
        // 'none', and functions of constants still give values.
        assertEquals("[[NULL, NULL, none, NULL, NULL, NULL, NULL, 2024, 61, 2024-03-01, 60], " +
            "[6, off, Coffee, 2.33, 2.3, 3, 90, 2024, 61, 2024-03-01, 60]]", rows.toString())
        // date-time functions in SQL; conversions to and from instants on the source route
        assertEquals("[[2024-03-01T10:20:30, 5, 2024-04-01T00:00, 2024-05-31T23:59:59, 2024-05-03T10:20:30]]", query("SELECT DateTime(2024, 3, 1, 10, 20, 30), " +
            "DayOfWeek(DATE '2024-03-01'), DateTimePeriodStart(DATETIME '2024-05-15T10:20', 'Quarter'), DateTimePeriodEnd(DATETIME '2024-05-15T10:20', 'Month'), " +
            "DateTimePartChange(DATETIME '2024-05-15T10:20:30', 'Day', 3) FROM Goods g WHERE g.Code = 7").toString())
        // Moscow is at UTC+3, so 10:00 local time is 07:00Z and 10:00 UTC is 13:00 in Moscow.
        assertEquals("[[2024-03-01T07:00:00Z, 2024-03-01T13:00]]", query("SELECT DateTimeToInstant(DATETIME '2024-03-01T10:00', 'Europe/Moscow'), " +
            "InstantToDateTime(DateTimeToInstant(DATETIME '2024-03-01T10:00', 'UTC'), 'Europe/Moscow') FROM Goods g WHERE g.Code = 7").toString())
        // An unknown zone name fails with its own exception type, not a validation error.
        assertFailsWith<TreeSqlInvalidTimeZoneException> { query("SELECT DateTimeToInstant(DATETIME '2024-03-01T10:00', 'Nowhere') FROM Goods g") }
    }

    @Test
    fun `an unknown function, a wrong argument count or a scale not a whole number is a validation error`() {
        // Each query is paired with its exact message, and the query text is passed as the
        // assertion message so that a failure names the query. The cases are an unknown function,
        // IsNull with one argument, a non-constant scale, and an unsupported period.
        for ((text, message) in listOf(
            "SELECT Foo(g.Code) FROM Goods g" to "Функция \"Foo\" не найдена.",
            "SELECT IsNull(g.Code) FROM Goods g" to "Функция \"IsNull\" ожидает параметры (value, replacement), а передано 1.",
            "SELECT Round(g.Code, g.Code) FROM Goods g" to "Параметр \"scale\" функции \"Round\" должен быть целым числом.",
            "SELECT DateTimePeriodStart(DATE '2024-05-15', 'Fortnight') FROM Goods g" to "Выражение не поддерживается: DateTimePeriodStart."
        )) assertEquals(message, assertFailsWith<TreeSqlValidationException> { query(text) }.message, text)
    }
}
