package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FunctionsTest {
    private val connection = h2Connection("functions${System.identityHashCode(this)}",
        ddl = "CREATE TABLE Goods (Code DECIMAL(10), Name VARCHAR(50)); INSERT INTO Goods VALUES (7, 'Coffee'), (NULL, NULL)")

    private fun query(text: String) =
        connection.executeQuery(text, UserNamespaceContext, null).use { rs -> rs.map { row -> rs.columnsInfo.indices.map { row[it] } } }

    @Test
    fun `functions of strings, numbers and dates called in text run on H2`() {
        val rows = query("SELECT StringLength(g.Name), DbSubstring(g.Name, 2, 3), ISNULL(g.Name, 'none'), Round(g.Code / 3, 2), " +
            "Trunc(g.Code / 3, 1), IntPart(g.Code / 2), Round(g.Code * 13, -1), Year(DATE '2024-03-01'), DayOfYear(DATE '2024-03-01'), " +
            "AddDays(DATE '2024-02-28', 2), DiffDays(DATE '2024-01-01', DATE '2024-03-01') FROM Goods g ORDER BY g.Code")
        assertEquals("[[NULL, NULL, none, NULL, NULL, NULL, NULL, 2024, 61, 2024-03-01, 60], " +
            "[6, off, Coffee, 2.33, 2.3, 3, 90, 2024, 61, 2024-03-01, 60]]", rows.toString())
    }

    @Test
    fun `an unknown function, a wrong argument count or a scale not a whole number is a validation error`() {
        for ((text, message) in listOf(
            "SELECT Foo(g.Code) FROM Goods g" to "Функция \"Foo\" не найдена.",
            "SELECT IsNull(g.Code) FROM Goods g" to "Функция \"IsNull\" ожидает параметры (value, replacement), а передано 1.",
            "SELECT Round(g.Code, g.Code) FROM Goods g" to "Параметр \"scale\" функции \"Round\" должен быть целым числом."
        )) assertEquals(message, assertFailsWith<TreeSqlValidationException> { query(text) }.message, text)
    }
}
