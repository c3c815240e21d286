/*
 * Tests that the parser accepts every statement kind and keeps node positions. The first test does
 * a round trip: it parses a source batch, turns the tree back into text, parses that text again,
 * and then compares the node-class sequences and the regenerated texts. The second test checks
 * where a parameter node is placed and what a syntax error reports. The helpers `parse`, `text`
 * and `shape` carry each step.
 */
package com.e1c.g5.treesql.parser

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.dbms.DbTypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.parser.api.ParsedNodeInfo
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.utils.common.LangAlias
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TreeSqlParserTest {
    /**
     * A new parser is built on each call, so no parser state carries over between the two parses
     * of a round trip.
     */
    private fun parse(text: String): ParsedNodeInfo<Batch> =
        TreeSqlParserFactory.create(DbTypeMirrorRegistry, UserNamespaceContext, null, LangAlias.EN, false, false)
            .parseBatch(text).nodeInfo

    /**
     * TextGenerator writes into the builder, and the builder's accumulated string is the result.
     */
    private fun text(node: IQueryNode) = QueryStringBuilder().also { TextGenerator(it).generate(node) }.toString()

    /** The kinds of the nodes of the tree, in order. */
    private fun shape(node: IQueryNode) = node.nodeSequence().map { it.javaClass.simpleName }.toList()

    @Test
    fun `a batch of every statement kind parses and its text parses again to an equal tree`() {
        // Mixes line and block comments, a doubled quote inside a literal and several `&`
        // parameters; none of these may break parsing.
        val source = """
            CREATE TEMP TABLE Tmp (Id IDENTITY, Name String(50), Val Decimal(10, 2) | String, Total AS Val * 2);
            CREATE INDEX ON Tmp (Name, Val); // an index
            INSERT INTO Tmp (Name, Val) VALUES ('it''s', -1.5), ('b', DEFAULT);
            INSERT INTO Tmp (Name) SELECT g.Name FROM Goods AS g WHERE g.Price > &minPrice;
            /* a query */ SELECT DISTINCT TOP 10 t.*, COUNT(*) AS Cnt, SUM(DISTINCT t.Val) s,
              CASE WHEN t.Val BETWEEN 1 AND 2 THEN 'x' || t.Name ELSE CAST(t.Val AS String(10)) END AS C,
              IsNull(t.Val, 0) + -(2) * (3 - 4) % 5 AS F, (t.Val, t.Name) IN (SELECT Val, Name FROM Tmp) AS T
            INTO Tmp2 FROM Tmp t LEFT JOIN (SELECT * FROM Goods) AS g ON g.Name = t.Name AND NOT g.Price IS NULL
              INNER JOIN Reg(&d, Period => DATE '2024-01-31') r ON r.Id <> t.Id OR r.Id IS NOT DISTINCT FROM NULL
            WHERE t.Name NOT LIKE 'a%' AND t.Val NOT IN (1, 2, &list) AND EXISTS (SELECT 1 FROM Goods) AND TRUE
            GROUP BY t.Name HAVING MAX(t.Val) >= 0
            UNION ALL SELECT 1, 2, 3, 4, 5, 6 ORDER BY 1 DESC, Cnt OFFSET 5 FETCH 10;
            UPDATE Goods g SET Price = g.Price * 1.1, (Name, Code) = ('n', 2), Old = DEFAULT FROM Tmp t WHERE t.Id = g.Id;
            DELETE FROM Goods WHERE Code = &code;
            TRUNCATE TABLE Tmp; DROP TABLE Tmp
        """
        val first = parse(source)
        // True because the source names parameters such as `&minPrice` and `&code`.
        assertTrue(first.hasParameters)
        assertEquals(
            "CreateTempTableStatement CreateIndexStatement InsertValuesStatement InsertSelectStatement SelectStatement " +
                "UpdateStatement DeleteStatement TruncateStatement DropStatement",
            first.node.statements.joinToString(" ") { it.javaClass.simpleName },
        )
        // The original source is never compared with generated text, since its comments and
        // spacing are not kept.
        val generated = text(first.node)
        val second = parse(generated).node
        // Shapes are compared rather than whole trees, so the check is only that both trees have
        // the same node kinds in the same order.
        assertEquals(shape(first.node), shape(second))
        // Equal texts show that generating, parsing and generating again reach a fixed point after
        // one pass.
        assertEquals(generated, text(second))
    }

    @Test
    fun `nodes carry their positions and a syntax error reports its line and column`() {
        val parameter = parse("SELECT a,\n  &p FROM t").node.nodeSequence().filterIsInstance<ParameterExpression>().single()
        assertEquals(TextPosition(2, 3), parameter.position)

        val error = assertFailsWith<TreeSqlValidationException> { parse("SELECT a,\n  FROM t") }
        // The error points to where `FROM` begins, because the parser expected an expression
        // there.
        assertEquals(TextPosition(2, 3), error.position)
        assertEquals("Syntax error at (2, 3): expression expected, found 'FROM'", error.message)
    }
}
