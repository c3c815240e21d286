/*
 * Exercises temp tables on a TreeSqlConnection: creating, indexing, truncating and dropping them
 * by parsed DDL text or by API calls, and resolving them across nested scopes. It also checks the
 * errors on duplicate names, on second indexes and on index creation inside transactions. run()
 * parses a batch and sends each statement to the matching executor within the given scope.
 * dbTables() reads the temporary tables straight from INFORMATION_SCHEMA, so the tests can see
 * what each step leaves in the database.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5rt.types.base.PrimitiveG5Type
import com.e1c.g5rt.utils.common.LangAlias
import com._1c.dmf.common.DatabaseType
import java.io.File
import java.sql.Connection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TempTablesTest {
    /**
     * dbTables() calls single() on this list, so exactly one JDBC connection must have been
     * opened.
     */
    private val opened = mutableListOf<Connection>()
    private val connection = h2Connection("temp${System.nanoTime()}", opened)

    private fun n(name: String) = ShortName.unqualified(name)

    /** Runs the statements of [text] in [scope]: DDL by `executeTempTableDdl`; returns the rows of the last SELECT. */
    private fun run(scope: ITreeSqlTempTablesScope, text: String, connection: TreeSqlConnection = this.connection): List<String> {
        // Each SELECT overwrites rows, so only the last one's rows are returned.
        var rows = emptyList<String>()
        // Statements of any other kind fall through the when and are not run. Each row of a SELECT
        // is joined into one string of its columns.
        parse(text).forEach { st ->
                when (st) {
                    is ITempTableDdlStatement -> connection.executeTempTableDdl(scope, null, st, ParameterContainer())
                    is IDmlStatement -> connection.executeDml(scope, st, TreeSqlExecuteOptions.DEFAULT)
                    is SelectStatement -> rows = connection.executeQuery(scope, st).use { rs -> rs.map { r -> rs.columnsInfo.indices.joinToString { "${r[it]}" } } }
                }
            }
        return rows
    }

    /**
     * The batch is parsed with the English language alias.
     */
    private fun parse(text: String) =
        TreeSqlParserFactory.create(G5TypeMirrorRegistry, UserNamespaceContext, null, LangAlias.EN, false, false).parseBatch(text).nodeInfo.node.statements

    /** The names of the DB tables of the connection's temp tables. */
    private fun dbTables() = opened.single().createStatement()
        .executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE LIKE '%TEMPORARY' ORDER BY 1")
        .use { generateSequence { if (it.next()) it.getString(1) else null }.toList() }

    @Test
    fun `temp tables created by DDL text and by API are filled and queried like views`() {
        val scope = connection.createTempTablesScope()
        // IDENTITY numbers the rows 1 and 2, and the computed Total is Val * 2, that is 3 and 4.
        assertEquals(listOf("1, a, 1.5, 3", "2, b, 2, 4"), run(scope, "CREATE TEMP TABLE T (Id IDENTITY, Name String(50), Val Decimal(10, 2), " +
            "Total AS Val * 2); CREATE INDEX ON T (Name); INSERT INTO T (Name, Val) VALUES ('a', 1.5), ('b', 2); SELECT * FROM T ORDER BY Name"))
        // TRUNCATE does not restart IDENTITY, so the new row gets Id 3, and 3 * 2 + 1 gives 7.
        assertEquals(listOf("3, c, 7"), run(scope, "TRUNCATE TABLE T; INSERT INTO T (Name, Val) VALUES ('c', 3); SELECT Id, Name, Total + 1 FROM T"))
        run(scope, "DROP TABLE T")
        // After the drop, T no longer resolves, so the query fails validation.
        assertFailsWith<TreeSqlValidationException> { run(scope, "SELECT Name FROM T") }

        val s = FieldData(n("S"), n("S"), TypeDomain(setOf(PrimitiveG5Type.String)))
        // E is computed as S followed by '!' and shares the string type domain of S.
        val e = TempTableExpressionFieldData(n("E"), s.typeDomain, ConcatenationExpression(FieldExpression(null, n("S")), ConstantExpression.stringConst("!")))
        connection.createTempTable(scope, LongName.unqualified("A"), listOf(s, e))
        connection.createTempTableIndex(scope, LongName.unqualified("AI"), LongName.unqualified("A"), listOf(n("S")))
        // Only S is inserted, and E is derived from it.
        assertEquals(listOf("hi, hi!"), run(scope, "INSERT INTO A (S) VALUES ('hi'); SELECT * FROM A"))
        connection.truncateTempTable(scope, LongName.unqualified("A"))
        assertEquals(emptyList(), run(scope, "SELECT S FROM A"))
        connection.dropTempTable(scope, LongName.unqualified("A"))
        // After the API drop, no temporary DB table remains.
        assertEquals(emptyList(), dbTables())
    }

    @Test
    fun `a scope sees the tables of the scopes it includes, closing it drops its own`() {
        val outer = connection.createTempTablesScope()
        run(outer, "CREATE TEMP TABLE A (X Decimal(5)); INSERT INTO A (X) VALUES (1)")
        val inner = connection.createTempTablesScope(outer)
        // The inner scope resolves A from the outer scope it includes.
        assertEquals(listOf("1, 2"), run(inner, "CREATE TEMP TABLE B (Y Decimal(5)); INSERT INTO B (Y) VALUES (2); SELECT A.X, B.Y FROM A, B"))
        // Each temp table has its own DB table, and the names differ between the two scopes.
        assertEquals(listOf("A_S0_G1", "B_S1_G1"), dbTables())
        inner.close()
        // Closing the inner scope drops only its own B and leaves A of the outer scope.
        assertEquals(listOf("A_S0_G1"), dbTables())
        // A closed scope refuses any further statement.
        val closed = assertFailsWith<TreeSqlExecutionException> { run(inner, "CREATE TEMP TABLE C (Z Decimal(5))") }
        assertEquals(IMessageList.messages.temp_tables_scope_is_closed(), closed.message)
    }

    @Test
    fun `a name of an included scope, a second index and an index in a transaction on an older table are refused`() {
        // Two independent scopes each get a temp table named A.
        val (first, second) = List(2) { connection.createTempTablesScope().also { run(it, "CREATE TEMP TABLE A (X Decimal(5))") } }
        val duplicate = IMessageList.messages.duplicate_temp_table_name_in_included_temp_table_scopes(LongName.unqualified("A"))
        // Including both scopes would expose two tables named A, so it is refused.
        assertEquals(duplicate, assertFailsWith<TreeSqlExecutionException> { connection.createTempTablesScope(first, second) }.message)
        val inner = connection.createTempTablesScope(first)
        // A scope that includes first cannot create its own A either, and fails with the same
        // message.
        assertEquals(duplicate, assertFailsWith<TreeSqlExecutionException> { run(inner, "CREATE TEMP TABLE A (X Decimal(5))") }.message)

        run(first, "CREATE INDEX ON A (X)")
        // A temp table takes one index, so a second CREATE INDEX is refused.
        val twice = assertFailsWith<TreeSqlExecutionException> { run(first, "CREATE INDEX ON A (X)") }
        assertEquals(IMessageList.messages.temp_table_already_has_index(), twice.message)

        connection.beginTransaction()
        // Inside the transaction, B is indexed because it was created in the same transaction.
        run(first, "CREATE TEMP TABLE B (Y Decimal(5)); CREATE INDEX ON B (Y)")
        // A of the second scope predates the transaction, so creating its index is refused.
        val index = assertFailsWith<TreeSqlExecutionException> { run(second, "CREATE INDEX ON A (X)") }
        assertEquals(IMessageList.messages.temp_table_index_creation_in_transaction_supported_only_for_tables_created_in_this_transaction(), index.message)
        connection.rollback()
    }

    @Test
    fun `temp table DDL of a rolled-back transaction is undone on H2, rows read from a temp table on SQLite outlive it`() {
        val scope = connection.createTempTablesScope()
        run(scope, "CREATE TEMP TABLE A (X Decimal(5)); CREATE INDEX ON A (X)")
        connection.beginTransaction()
        // The drop of A and the creation of B both run inside the transaction.
        run(scope, "DROP TABLE A; CREATE TEMP TABLE B (Y Decimal(5))")
        connection.rollback()
        // The rollback brings back A and removes B.
        assertEquals(listOf("A_S0_G1"), dbTables())
        // This fails as a second index would, consistent with A's index coming back with it.
        assertFailsWith<TreeSqlExecutionException> { run(scope, "CREATE INDEX ON A (X)") }
        // B can be created again because its first creation was rolled back.
        assertEquals(listOf("1"), run(scope, "CREATE TEMP TABLE B (Y Decimal(5)); INSERT INTO A (X) VALUES (1); SELECT X FROM A"))

        val file = File.createTempFile("treesql", ".db").apply { deleteOnExit() }
        val sqlite = h2Connection("sqlite", url = "jdbc:sqlite:$file", type = DatabaseType.SQLITE)
        val sqliteScope = sqlite.createTempTablesScope()
        run(sqliteScope, "CREATE TEMP TABLE T (X Decimal(5)); INSERT INTO T (X) VALUES (1), (2)", sqlite)
        // The row set is taken without use and is read only after the scope is closed.
        val rows = sqlite.executeQuery(sqliteScope, parse("SELECT X FROM T ORDER BY X").single() as SelectStatement)
        // Closing the scope drops T before any row has been read.
        sqliteScope.close()
        // The rows from before the close are still read as 1 and 2.
        assertEquals(listOf("1", "2"), rows.map { "${it[0]}" })
    }
}
