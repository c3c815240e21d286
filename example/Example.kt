/*
 * Sets up an in-memory H2 table with plain JDBC, then describes that table to TreeSQL through a
 * view of typed fields and a mapping of those fields to columns. The table must exist before
 * TreeSQL opens its own JDBC connections. The view and the mapping are registered under the same
 * long name.
 */
package example

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.JdbcSqlConnection
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.PlainViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.PlainViewProvider
import com.e1c.g5.datalayer.views.impl.TableView
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.TreeSqlConnection
import com.e1c.g5rt.types.base.PrimitiveG5Type
import java.math.BigDecimal
import java.sql.DriverManager

/**
 * Opens a TreeSQL connection on an embedded H2 database with a table Goods and a view of it, raises some prices by a
 * DML text in a transaction, prints the count, queries the view as text and prints the rows.
 */
fun main() {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection below is
    // closed by use.
    val url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"
    DriverManager.getConnection(url).use {
        it.createStatement().execute("CREATE TABLE Goods (Code INT PRIMARY KEY, Name VARCHAR(50), Price DECIMAL(10, 2))")
        it.createStatement().execute("INSERT INTO Goods VALUES (1, 'Tea', 5.50), (2, 'Coffee', 12.00), (3, 'Milk', 2.00)")
    }
    val goods = LongName.unqualified("Goods")
    val fields = listOf("Code" to PrimitiveG5Type.Decimal, "Name" to PrimitiveG5Type.String, "Price" to PrimitiveG5Type.Decimal)
    // getValue throws for a field type missing from this map, so a field of a new type needs its
    // essence added here.
    val essences = mapOf(PrimitiveG5Type.Decimal to G5DbFieldEssence.NUMBER, PrimitiveG5Type.String to G5DbFieldEssence.STRING)
    val view = TableView(goods, fields.map { (name, type) -> FieldData(ShortName.unqualified(name), ShortName.unqualified(name), TypeDomain(setOf(type))) })
    // Each field gets a single slot holding one column named like the field.
    val mapping = ViewMapping("Goods", fields.associate { (name, type) -> ShortName.unqualified(name) to FieldMapping(listOf(mapOf(essences.getValue(type) to name))) })
    val connection = TreeSqlConnection(
        { JdbcSqlConnection(DriverManager.getConnection(url), DatabaseType.H2) }, DatabaseType.H2,
        PlainViewProvider(listOf(view)), PlainViewMappingProvider(mapOf(goods to mapping))
    )
    connection.use {
        it.beginTransaction()
        // With Max = 10, Tea (5.50) and Milk (2.00) match and become 11.00 and 4.00, while Coffee
        // stays at 12.00.
        val count = it.executeDml("UPDATE Goods g SET Price = g.Price * 2 WHERE g.Price < &Max", HostParameterContainer.of("Max" to BigDecimal.TEN))
        it.commit()
        println("Prices raised: $count")
        // With Min = 5, Coffee 12.00 and Tea 11.00 are printed, highest first; Milk at 4.00 is
        // left out.
        it.executeQuery("SELECT g.Name, g.Price FROM Goods g WHERE g.Price > &Min ORDER BY g.Price DESC",
            HostParameterContainer.of("Min" to BigDecimal(5)), UserNamespaceContext, null).use { rows ->
            rows.forEach { row -> println("${row.getString("Name")}: ${row.getNumber("Price")}") }
        }
    }
}
