/*
 * Checks that a field holding either strings or decimals behaves consistently on H2 when compared
 * with a parameter of either type, tested with IS NULL, sorted by ORDER BY, and combined in UNION
 * ALL and CASE. The single test shares one connection, so each step sees the rows inserted by the
 * steps before it.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5rt.types.base.NullG5Type
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals

/** Values of a field of several types (String | Decimal) in comparisons, ORDER BY, UNION and CASE. */
class CompositeValuesTest {
    /**
     * The DDL holds three Mixed_ columns, yet every statement below names only the field Mixed.
     */
    private val connection = h2Connection("composite", ddl = "CREATE TABLE Goods (Code DECIMAL(10), Name VARCHAR(50), " +
        "Mixed_T VARCHAR(40), Mixed_S VARCHAR(50), Mixed_N DECIMAL(10, 2))", mixed = true)

    private fun values(text: String, vararg parameters: Pair<String, Any?>) =
        connection.executeQuery(text, HostParameterContainer.of(*parameters), UserNamespaceContext, null).use { it.map { row -> row[0] } }

    @Test
    fun `values of several types are compared, ordered, united and chosen`() {
        // Rows 1 and 3 hold strings, and rows 2 and 4 hold numbers, in the same field.
        connection.executeDml("INSERT INTO Goods (Code, Name, Mixed) VALUES (1, 'B', 'b'), (2, 'T', 5), (3, 'A', 'a'), (4, 'C', 1.5)")
        assertEquals(listOf(BigDecimal(1)), values("SELECT Code FROM Goods WHERE Mixed = &P", "P" to "b"))
        assertEquals(listOf(BigDecimal(2)), values("SELECT Code FROM Goods WHERE Mixed = &P", "P" to BigDecimal(5)))
        // Only code 2 holds 5, so only it drops out. The strings of codes 1 and 3 are unequal to a
        // number and stay.
        assertEquals(listOf(BigDecimal(1), BigDecimal(3), BigDecimal(4)), values("SELECT Code FROM Goods WHERE Mixed <> &P ORDER BY Code", "P" to BigDecimal(5)))
        // Copies the Name 'B' of code 1 into Mixed of a new row with code 11.
        connection.executeDml("INSERT INTO Goods (Code, Name, Mixed) SELECT Code + 10, Name, Name FROM Goods WHERE Code = 1")
        connection.executeDml("INSERT INTO Goods (Code, Name) VALUES (20, 'N')")
        // Code 11 now holds 'B', so only row 20, inserted without Mixed, is null.
        assertEquals(listOf(BigDecimal(20)), values("SELECT Code FROM Goods WHERE Mixed IS NULL"))
        // NULL sorts first, then the numbers by value (1.5, 5), then the strings, with 'B' ahead
        // of 'a' and 'b'.
        assertEquals(listOf(NullG5Type.VALUE_INSTANCE, BigDecimal("1.5"), BigDecimal(5), "B", "a", "b"), values("SELECT Mixed FROM Goods ORDER BY Mixed"))
        // Code 3 is over 2, so CASE yields its Name 'A', a string, while the middle branch yields
        // the number 2 in the same column.
        assertEquals(listOf<Any>("B", BigDecimal(2), "A"), values("SELECT Name FROM Goods WHERE Code = 1 UNION ALL SELECT Code FROM Goods WHERE Code = 2 " +
            "UNION ALL SELECT CASE WHEN Code > 2 THEN Name ELSE Code END FROM Goods WHERE Code = 3"))
    }
}
