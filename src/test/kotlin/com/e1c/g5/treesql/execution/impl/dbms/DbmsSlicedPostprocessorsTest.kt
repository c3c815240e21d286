/*
 * Tests how the MS SQL Server and DbEng postprocessors rewrite TreeSQL ASTs, how MS SQL text is
 * produced for them, and how LIKE patterns become regular expressions. A hand-made type calculator
 * gives each field, parameter and expression a fixed type. A dynamic proxy hands the calculator,
 * the type map and an empty parameter map to the postprocessors. Each test builds a statement,
 * lets a postprocessor rewrite it in place, and compares the rendered text or the SQL from
 * TreeSqlDbFacility with the expected string.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.datalayer.mapping.*
import com.e1c.g5.datalayer.mapping.typemapping.*
import com.e1c.g5.datalayer.misc.*
import com.e1c.g5.datalayer.typemirrors.*
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.*
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment.*
import com.e1c.g5.treesql.ast.expressions.column.*
import com.e1c.g5.treesql.ast.expressions.dbms.*
import com.e1c.g5.treesql.ast.expressions.logical.*
import com.e1c.g5.treesql.ast.expressions.related.*
import com.e1c.g5.treesql.ast.expressions.value.*
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.internal.lang.functions.*
import com.e1c.g5.treesql.internal.lang.transformation.compound.*
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.*
import com.e1c.g5.treesql.lang.TreeSqlDbFacility
import com.e1c.g5.treesql.lang.functions.*
import com.e1c.g5.treesql.lang.functions.datetime.*
import com.e1c.g5.treesql.text.*
import com.e1c.g5rt.datalayer.database.DbmsSpecificConversionsProvider
import java.lang.reflect.Proxy
import kotlin.test.*

class DbmsSlicedPostprocessorsTest {
    private val map = PrimitiveTypeMap()
    private val context = object : ITypeSystemContext { override val typeMap = map }
    // nullable defaults to true, so only fields that pass false are non-null.
    private fun type(t: TypeMirror, d: TypeDescriptor?, nullable: Boolean = true) = TypeMirrorDomain.create(map, nullable, t, d)
    private fun string(n: Int) = type(map.string, StringTypeDescriptor(Length.Limited(n), false))
    // Fields and parameters are typed by name from this map: amount and moment are not null, and
    // code is twice as long as name.
    private val fields = mapOf(
        "amount" to type(map.decimal, DecimalTypeDescriptor(10, 2), false), "qty" to type(map.decimal, DecimalTypeDescriptor(5, 0)),
        "name" to string(10), "code" to string(20), "moment" to type(map.localDateTime, null, false),
    )

    // Field and parameter expressions are looked up in fields by their plain name, so any other
    // name fails in getValue. Every arithmetic result is decimal(12, 4), and any kind not listed
    // is a non-null boolean.
    private val calculator = object : ITypeCalculator, IFunctionTypeComputationDependencies {
        override val typeCalculator get() = this
        override val typeSystemContext get() = context
        override fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression) = when (expression) {
            is FieldExpression -> fields.getValue(expression.field.namePlain)
            is ParameterExpression -> fields.getValue(expression.name.namePlain)
            is ConstantExpression -> ValueTypeDomainDeterminer.inferTypeDomain(map, expression.value)
            is CastExpression -> type(expression.type, expression.descriptor, false)
            is SpecificFunctionExpressionBase -> expression.definition.getType(this, expression)
            is ArithmeticExpression -> type(map.decimal, DecimalTypeDescriptor(12, 4))
            else -> type(map[PrimitiveTypeNature.Boolean], null, false)
        }
    }
    // The proxy answers by method name, so only these four methods return something; every other
    // method of the dependencies returns null.
    private val deps = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISlicedPostprocessorDependencies::class.java)) { _, method, _ ->
        when (method.name) { "getTypeCalculator" -> calculator; "getTypeSystemContext" -> context; "getTypeMap" -> map; "getSlicedParameters" -> mapOf<Any, Any>(); else -> null }
    } as ISlicedPostprocessorDependencies

    private val t = ShortName("", "t")
    private fun f(name: String) = FieldExpression(t, ShortName("", name))
    private fun n(value: Int) = ConstantExpression.number(value)
    private fun s(value: String) = ConstantExpression.stringConst(value)
    // Builds SELECT items FROM T AS t WHERE where, with optional GROUP BY and ORDER BY, in the
    // shape the postprocessors rewrite.
    private fun select(items: List<IExpression>, where: IExpression, groupBy: List<IExpression> = listOf(), orderBy: List<IExpression> = listOf()) =
        SelectStatement(
            listOf(UnionPart(items.map { ExpressionSelectListItem(it, null) }, listOf(NamedFromListItem(LongName("", "T"), t)), where, groupBy)),
            orderBy = orderBy.map { ExpressionWithDirection(it) },
        )

    // DbArbitraryFunctionExpression nodes are written as their name with their arguments in
    // parentheses; all other nodes go to the standard generator.
    private fun text(node: IQueryNode) = QueryStringBuilder().also { b ->
        object : TextGenerator(b) {
            override fun generate(node: IQueryNode): Unit = if (node !is DbArbitraryFunctionExpression) super.generate(node)
            else { b.append(node.name + "("); node.arguments.forEach(::generate); b.append(")"); Unit }
        }.generate(node)
    }.toString()

    @Test
    fun msSqlServer() {
        val q = select(
            listOf(ArithmeticExpression.divide(f("amount"), f("qty")), FirstNotNullFunctionExpression(listOf(f("name"), f("code"), s("x")))),
            CompareExpression(CompareOperator.LESS, TupleExpression(listOf(f("qty"), f("amount"))), TupleExpression(listOf(n(1), n(2)))),
            orderBy = listOf(f("name")),
        )
        // The postprocessor changes q in place, which is why the same q is rendered afterwards.
        MsSqlSpecificPostprocessorProvider.getSlicedPostprocessor(false).process(deps, q)
        // The division is cast to Decimal(16, 4). FirstNotNull becomes nested IsNull, with name
        // and 'x' cast to String(20), the length of code. (qty, amount) < (1, 2) becomes qty < 1
        // OR qty = 1 AND amount < 2. ORDER BY name gains a leading key that is 0 for null names,
        // so those sort first.
        assertEquals(
            "SELECT CAST(t.amount / t.qty AS Decimal(16, 4)), IsNull(IsNull(CAST(t.name AS String(20)), t.code), CAST('x' AS String(20))) FROM T AS t " +
                "WHERE t.qty < 1 OR t.qty = 1 AND t.amount < 2 ORDER BY CASE WHEN t.name IS NULL THEN 0 ELSE 1 END, t.name",
            text(q),
        )
        fun m() = ParameterExpression(ShortName("", "moment"))
        // A select without FROM of six date and time functions of the parameter moment, named c0
        // to c5, ordered by column 1 and limited by fetch.
        val dates = SelectStatement(listOf(UnionPart(listOf(
            DateTimeAddFunctionExpression(DateTimePart.SECOND_OF_MINUTE, m(), n(90061)), DateTimePeriodStartFunctionExpression(listOf(m(), s("Month"))),
            DateTimePeriodEndFunctionExpression(listOf(m(), s("Week"))), DateTimePartChangeFunctionExpression(listOf(m(), s("Hour"), n(5))),
            DateTimeFunctionExpression(listOf(n(2024), n(1), n(2))), DateTimePeriodStartFunctionExpression(listOf(m(), s("Second"))),
        ).mapIndexed { i, e -> ExpressionSelectListItem(e, ShortName("", "c$i")) }, listOf(), null)), orderBy = listOf(ExpressionWithDirection(ColumnNumberExpression(1))), fetch = n(3))
        MsSqlSpecificPostprocessorProvider.getSlicedPostprocessor(false).process(deps, dates)
        // Every method of such a proxy returns null.
        fun <T> none(c: Class<T>) = c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, _, _ -> null })
        val facility = TreeSqlDbFacility(none(ITypesMapping::class.java), none(IValueDbConverterProvider::class.java), none(IDbTypeRegistry::class.java),
            PlainViewMappingProvider(mapOf(LongName("", "T") to ViewMapping("T", mapOf()))), map)
        // first is the SQL text; in it, constants appear as parameters :c1, :c2 and so on.
        fun sql(s: IStatement) = facility.createSql(s, DatabaseType.MS_SQL_SERVER, DbmsSpecificConversionsProvider(DatabaseType.MS_SQL_SERVER), mapOf()).first
        // Adding 90061 seconds is split into whole days plus remaining seconds. A month start
        // counts months from date 0 and adds them back. A week end takes the week start of the day
        // before, adds a week and subtracts a second. A new hour adds its difference from the
        // current hour. A date is built up from year 1. A second start subtracts the nanoseconds.
        assertEquals(
            "SELECT DATEADD(SECOND, (:c1 % :c2), DATEADD(DAY, (:c3 / :c4), :moment)) AS c0, DATEADD(MONTH, DATEDIFF(MONTH, 0, :moment), 0) AS c1, " +
                "DATEADD(SECOND, -1, DATEADD(WEEK, 1, DATEADD(WEEK, DATEDIFF(WEEK, 0, DATEADD(DAY, -1, :moment)), 0))) AS c2, " +
                "DATEADD(HOUR, (:c6 - DATEPART(HOUR, :moment)), :moment) AS c3, " +
                "DATEADD(DAY, (:c7 - 1), DATEADD(MONTH, (:c8 - 1), DATEADD(YEAR, (:c9 - 1), CAST('0001-01-01T00:00:00' AS DATETIME2)))) AS c4, " +
                "DATEADD(NANOSECOND, -DATEPART(NANOSECOND, :moment), :moment) AS c5 " +
                "ORDER BY 1 OFFSET 0 ROWS FETCH NEXT :c10 ROWS ONLY",
            sql(dates),
        )
        fun p(name: String) = ParameterExpression(ShortName("", name))
        fun table(alias: String) = NamedFromListItem(LongName("", "T"), ShortName("", alias))
        val isMore = CompareExpression(CompareOperator.GREATER, p("a"), p("b"))
        // DayOfWeek counts from Monday whatever @@DATEFIRST is: with @@DATEFIRST 7 a Monday has
        // WEEKDAY 2, and (2 + 7 + 5) % 7 + 1 is 1. DbDayOfWeek stays the raw DATEPART. A fetch
        // without its own order gets ORDER BY (SELECT NULL).
        assertEquals( // T-SQL: the target by its alias, no boolean values, OFFSET after ORDER BY, DayOfWeek from Monday
            listOf("UPDATE t SET x = CAST(CASE WHEN (:a > :b) THEN 1 ELSE 0 END AS BIT) FROM T t, T u WHERE (NOT (:flag = 1))", "DELETE t FROM T t WHERE (:flag = 1)",
                "SELECT ((DATEPART(WEEKDAY, :moment) + @@DATEFIRST + 5) % 7 + 1) AS c0, DATEPART(WEEKDAY, :moment) AS c1 FROM T t ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH NEXT :c2 ROWS ONLY"),
            listOf(sql(UpdateStatement(table("t"), listOf(SetExpressionsFieldValue(listOf(ShortName("", "x")), listOf(isMore))), listOf(table("u")), LogicalNotExpression(p("flag")))),
                sql(DeleteStatement(table("t"), listOf(), p("flag"))),
                sql(SelectStatement(listOf(UnionPart(listOf(DayOfWeekFunctionExpression(listOf(m())), DbDayOfWeekFunctionExpression(m()))
                    .mapIndexed { i, e -> ExpressionSelectListItem(e, ShortName("", "c$i")) }, listOf(table("t")), null)), fetch = n(3)))),
        )
    }

    @Test
    fun dbEng8() {
        val q = select(
            listOf(DateTimeToDateFunctionExpression(f("moment"))),
            LogicalMultiExpression.create(
                LogicalOperator.AND, CompareExpression(CompareOperator.EQ, f("name"), s("abc")), IsDistinctFromExpression(f("qty"), n(1), false),
            ),
            groupBy = listOf(f("moment"), s("k")),
        )
        // As above, the postprocessor rewrites q in place before it is rendered.
        DbEngSpecificPostprocessorProvider.getSlicedPostprocessor(false).process(deps, q)
        // A date is the whole number of days, seconds divided by 86400, added to 0001-01-01. The
        // string equality compares upper-cased values. IsDistinctFrom becomes NOT (equal OR both
        // null). The constant 'k' is dropped from GROUP BY.
        assertEquals(
            "SELECT AddDays(DATE '0001-01-01', IntPart(DbEngDateTimeAsDecimal(t.moment) / 86400)) FROM T AS t " +
                "WHERE UPPER(t.name) = UPPER('abc') AND NOT (t.qty = 1 OR t.qty IS NULL AND 1 IS NULL) GROUP BY t.moment",
            text(q),
        )
    }

    @Test
    fun regexFromLikePattern() {
        // A literal containing a dot, then any characters, one character, and a negated
        // enumeration of x and the dash.
        val pattern = listOf(Literal("a.b"), AnyChars, OneChar, Enumeration("x-", true))
        // The dot and the dash are escaped, AnyChars becomes .*, OneChar becomes ., the negated
        // set becomes [^...], and the result is anchored at both ends.
        assertEquals("^a\\.b.*.[^x\\-]$", RegexFromLikePatternGenerator(DatabaseType.POSTGRESQL).transform(pattern))
        // H2 gets case-insensitive Unicode matching; + is escaped, while % inside a Literal stays
        // a plain character.
        assertEquals("(?i)(?u)^50\\+%$", RegexFromLikePatternGenerator(DatabaseType.H2).transform(listOf(Literal("50+%"))))
        assertEquals("(?i)(?u)^$", RegexFromLikePatternGenerator(DatabaseType.H2).transform(listOf<Any>())) // LIKE '' matches '' only
        // MS SQL Server has no regex conversion and throws.
        assertFailsWith<UnsupportedOperationException> { RegexFromLikePatternGenerator(DatabaseType.MS_SQL_SERVER).transform(pattern) }
    }
}
