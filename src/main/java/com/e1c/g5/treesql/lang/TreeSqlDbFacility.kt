/*
 * Produces what a sliced statement needs to run against a database. getParameterValues turns the
 * domain parameters into DB values per sliced parameter, resolving derivative parameters first.
 * createSql renders the statement tree as SQL text through a fresh SqlWriter that appends to one
 * buffer while collecting each bound value, in order of appearance, under its placeholder name.
 * node handles statements and clauses, expression handles expression kinds and function the
 * built-in functions, each branching for SQL Server, SQLite and PostgreSQL, with a shared form for
 * the other dialects. createSql expects the values from getParameterValues, keyed by the same
 * sliced names.
 */
package com.e1c.g5.treesql.lang

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.SqlType
import com._1c.dmf.sql.expressions.ConstantSqlExpression
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.ExpressionDerivativeParameter
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ValuePairTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.*
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.*
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.execution.impl.BaseValueSlicer
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.NameTerminator
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ParameterSlice
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ValueParameterSlice
import com.e1c.g5.treesql.lang.functions.*
import com.e1c.g5.treesql.lang.functions.datetime.*
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import java.math.BigDecimal

/**
 * The DB level of the language: turns sliced statements into SQL text of a dialect, with their values as bound
 * parameters.
 */
class TreeSqlDbFacility(
    /** Maps types to DB columns. */
    val typesMapping: ITypesMapping,
    /** Converts values to their DB form. */
    val converterProvider: IValueDbConverterProvider,
    /** The DB ids of types. */
    val dbTypeRegistry: IDbTypeRegistry,
    /** The DB tables and columns of the views. */
    val viewMappingProvider: IViewMappingProvider,
    /** The primitive types of the values. */
    val typeMap: PrimitiveTypeMap
) {
    /**
     * The state of the DB-level processing of one statement.
     */
    class Context(
        /** The facility the statement is processed by. */
        val facility: TreeSqlDbFacility,
        /** The domain-level state of the statement. */
        val domainContext: TreeSqlDomainFacility.Context
    ) {
        /** The parameters of the sliced statement. */
        val slicedParameters: MutableMap<ShortName, ParameterSlice> = LinkedHashMap()
    }

    /**
     * Converts a domain value to the DB form of a slot essence; used for parameter values and for
     * the constants met while writing.
     */
    private val valueSlicer = BaseValueSlicer(typesMapping, typeMap, converterProvider, dbTypeRegistry)
    /**
     * Gives the DB names of view tables and fields.
     */
    private val nameTerminator = NameTerminator(viewMappingProvider)

    /**
     * The DB values of the sliced parameters [slices] (a list for a list parameter) from the domain [parameters] and
     * the [derivative] parameters computed from them.
     */
    fun getParameterValues(
        slices: Map<ShortName, ParameterSlice>,
        derivative: Map<ShortName, DerivativeParameter>,
        parameters: ParameterMetaContainer
    ): Map<ShortName, Any?> {
        // Resolves a value recursively: a name found among the derivatives is computed from its
        // own source expressions, which may be derivatives again, and any other name is read from
        // the domain parameters; only parameters and constants can serve as sources.
        fun value(e: IExpression): Any? = when (e) {
            is ParameterExpression -> when (val d = derivative[e.name]) {
                is SingleValueTransformingDerivativeParameter -> d.transformer.transform(value(d.value))
                is ValuePairTransformingDerivativeParameter -> d.transformer.transform(value(d.first), value(d.second))
                is ExpressionDerivativeParameter -> value(d.expression)
                // Not a derivative: a plain domain parameter.
                null -> parameters.getParameter(e.name).value
            }
            is ConstantExpression -> e.value
            else -> throw createValidationException(e, messages.unsupported_expression(e.javaClass.simpleName))
        }
        // Every slice must be a value slice; another kind throws a ClassCastException here.
        return slices.mapValues { (_, slice) ->
            slice as ValueParameterSlice
            // The domain name is wrapped into a parameter expression so that derivative resolution
            // applies to it too.
            val v = value(ParameterExpression(slice.domainName))
            // A collection value, that of a list parameter, is sliced element by element into a
            // list, which the writer later expands into one placeholder per element.
            if (v is Collection<*>) v.map { sliceValue(it, slice.target) } else sliceValue(v, slice.target)
        }
    }

    /**
     * Without a target slot, or for a null value, the DB value is null.
     */
    private fun sliceValue(value: Any?, target: SlotEssence?): Any? =
        if (target == null || value == null) null else valueSlicer.slice(value, target)

    /**
     * The SQL text of the sliced [statement] in the dialect of [databaseType] and the values of its `:name`
     * parameters: the sliced parameters' [parameterValues] and the statement's constants.
     */
    fun createSql(
        statement: IStatement,
        databaseType: DatabaseType,
        conversions: IDBMSSpecificConversionsProvider,
        parameterValues: Map<ShortName, Any?>
    ): Pair<String, Map<SqlIdentifier, ConstantSqlExpression>> {
        // A new writer per statement, so the buffer, the placeholder map and the constant
        // numbering start empty for each text.
        val writer = SqlWriter(databaseType, conversions, parameterValues)
        writer.node(statement)
        // The map holds every value bound while writing, under the names used in the text.
        return writer.text.toString() to writer.parameters
    }

    /**
     * Writes in one pass; parts are appended in the order the methods are called, so each method
     * emits its clauses in SQL order.
     */
    private inner class SqlWriter(
        val dbms: DatabaseType,
        val conversions: IDBMSSpecificConversionsProvider,
        val values: Map<ShortName, Any?>
    ) {
        /**
         * The SQL text written so far.
         */
        val text = StringBuilder()
        /**
         * Bound values by placeholder name, in order of binding; its size numbers the constants,
         * so with two values bound the next constant is named c3.
         */
        val parameters = LinkedHashMap<SqlIdentifier, ConstantSqlExpression>()

        /**
         * Writes its parts in order: query nodes are rendered, lists are flattened, null is
         * skipped and anything else is appended as text, so optional pieces such as an ELSE part
         * can be passed as null or as a list.
         */
        fun w(vararg parts: Any?): Unit = parts.forEach {
            when (it) {
                is IQueryNode -> node(it)
                is List<*> -> w(*it.toTypedArray())
                null -> {}
                else -> text.append(it)
            }
        }

        /**
         * Writes the nodes with the separator between them, none before the first or after the
         * last.
         */
        fun list(nodes: List<IQueryNode>, separator: String = ", ") =
            nodes.forEachIndexed { i, n -> if (i > 0) text.append(separator); node(n) }

        /**
         * Every table, alias and field name goes through SqlIdentifier instead of being appended
         * as it stands.
         */
        fun id(name: String) = SqlIdentifier.name(name).toString()

        /**
         * Renders a statement, clause or expression. For SQL Server an expression is also fitted
         * to its place: a condition where a value is expected becomes a CASE cast to BIT, so a = b
         * in a select list is written CAST(CASE WHEN (a = b) THEN 1 ELSE 0 END AS BIT), and a
         * value where a condition is expected is compared with 1.
         */
        fun node(n: IQueryNode) {
            when (n) {
                is SelectStatement -> select(n)
                is UnionPart -> part(n)
                is ExpressionSelectListItem -> w(n.expression, " AS ", id(n.alias!!.fullName))
                is NamedFromListItem -> w(id(nameTerminator.getDbTableName(n.name)), " ", id(n.alias.fullName))
                is SubQueryFromListItem -> w("(", n.subQuery, ") ", id(n.alias.fullName))
                is JoinFromListItem -> w(n.left, " ", n.type.name, " JOIN ", n.right, " ON ", n.condition)
                is InsertValuesStatement -> {
                    // The fields are listed once, then each row in parentheses: two rows give
                    // VALUES (a, b), (c, d).
                    w("INSERT INTO ", id(nameTerminator.getDbTableName(n.table)), " (", n.fields.joinToString(", ") { id(it.fullName) }, ") VALUES ")
                    n.rows.forEachIndexed { i, row -> w(if (i > 0) ", (" else "(").also { list(row) }.also { w(")") } }
                }
                is InsertSelectStatement ->
                    w("INSERT INTO ", id(nameTerminator.getDbTableName(n.table)), " (", n.fields.joinToString(", ") { id(it.fullName) }, ") ", n.select)
                is ExpressionInsertValue -> node(n.expression)
                is DefaultInsertValue -> w("DEFAULT")
                is UpdateStatement -> {
                    // SQL Server names the target by its alias after UPDATE and lists the target
                    // table in FROM (see from); other dialects write the target item itself.
                    w("UPDATE ", if (dbms == DatabaseType.MS_SQL_SERVER) id(n.target.alias.fullName) else n.target, " SET ")
                    list(n.set)
                    // FROM appears only with tables to list; for SQL Server the target makes the
                    // list non-empty.
                    if (from(n).isNotEmpty()) w(" FROM ").also { list(from(n)) }
                    n.where?.let { w(" WHERE ", it) }
                }
                is SetExpressionsFieldValue -> w(id(n.fields.single().fullName), " = ", n.expressions.single())
                is SetDefaultFieldValue -> w(n.fields.joinToString(", ") { id(it.fullName) + " = DEFAULT" })
                is DeleteStatement -> {
                    // SQL Server writes DELETE alias FROM target and the other tables; other
                    // dialects write DELETE FROM target, with any other tables under USING.
                    if (dbms == DatabaseType.MS_SQL_SERVER) w("DELETE ", id(n.target.alias.fullName), " FROM ").also { list(from(n)) }
                    else w("DELETE FROM ", n.target).also { if (n.fromList.isNotEmpty()) w(" USING ").also { list(n.fromList) } }
                    // WHERE comes last in both forms.
                    n.where?.let { w(" WHERE ", it) }
                }
                is IExpression -> if (dbms != DatabaseType.MS_SQL_SERVER || condition(n) == conditionPlace(n)) expression(n)
                else if (condition(n)) w("CAST(CASE WHEN ").also { expression(n) }.also { w(" THEN 1 ELSE 0 END AS BIT)") } // T-SQL has no boolean values
                else w("(").also { expression(n) }.also { w(" = 1)") }
                else -> throw createValidationException(n, messages.unsupported_expression(n.javaClass.simpleName))
            }
        }

        /** The tables of the UPDATE or DELETE [n]: T-SQL names its target by the alias and lists the target in FROM. */
        fun from(n: IDmlWithFromStatement) = if (dbms == DatabaseType.MS_SQL_SERVER) listOf(n.target) + n.fromList else n.fromList

        /** Whether [e] is a condition rather than a value. */
        fun condition(e: IExpression) = e is CompareExpression || e is LogicalMultiExpression || e is LogicalNotExpression ||
            e is IsNullExpression || e is InListExpression || e is InSelectExpression || e is ExistsExpression || e is BetweenExpression ||
            e is LikeExpression || e is MatchesExpression || e is IsDistinctFromExpression

        /** Whether [e] stands where a condition is expected rather than a value. */
        fun conditionPlace(e: IExpression) = when (val p = e.parent) {
            is LogicalMultiExpression, is LogicalNotExpression, is JoinFromListItem, is IDmlWithFromStatement -> true
            is UnionPart -> e === p.where || e === p.having
            is CaseExpression.Alternative -> e === p.predicate && (p.parent as CaseExpression).check == null
            else -> false
        }

        /**
         * Writes the union parts, with the union keyword taken from unionTypes by part index, then
         * ORDER BY and the row limits of the whole statement.
         */
        fun select(n: SelectStatement) {
            n.unionParts.forEachIndexed { i, part ->
                n.unionTypes.getOrNull(i)?.let { w(if (it == UnionType.ALL) " UNION ALL " else " UNION ") }
                // With several parts, a part that has its own TOP is parenthesized, which keeps
                // its limit apart from the union.
                val wrap = n.unionParts.size > 1 && part.top != null
                w(if (wrap) "(" else "", part, if (wrap) ")" else "")
            }
            // The statement's fetch or, outside SQL Server, the TOP of a lone part moved to
            // statement level; SQL Server writes TOP inside the part, and in a multi-part union
            // each part keeps its own limit.
            val fetch = n.fetch ?: n.unionParts.singleOrNull()?.top?.takeIf { dbms != DatabaseType.MS_SQL_SERVER }
            // ORDER BY items are joined by commas, with DESC only for descending order.
            if (n.orderBy.isNotEmpty()) {
                w(" ORDER BY ")
                n.orderBy.forEachIndexed { i, o -> w(if (i > 0) ", " else "", o.expression, if (o.direction == OrderDirection.DESC) " DESC" else "") }
            } else if (dbms == DatabaseType.MS_SQL_SERVER && (fetch != null || n.offset != null)) w(" ORDER BY (SELECT NULL)") // T-SQL takes OFFSET after ORDER BY only
            // SQLite takes LIMIT before OFFSET, with -1 for no limit: an offset of 5 without a
            // fetch gives LIMIT -1 OFFSET 5.
            if (dbms == DatabaseType.SQLITE) {
                if (fetch != null || n.offset != null) w(" LIMIT ", fetch ?: "-1")
                n.offset?.let { w(" OFFSET ", it) }
            } else {
                (n.offset ?: "0".takeIf { fetch != null && dbms == DatabaseType.MS_SQL_SERVER })?.let { w(" OFFSET ", it, " ROWS") } // T-SQL fetches after an offset only
                // With a fetch of 10 and no offset, SQL Server gets ORDER BY (SELECT NULL) OFFSET
                // 0 ROWS FETCH NEXT 10 ROWS ONLY, and PostgreSQL gets only FETCH NEXT 10 ROWS
                // ONLY.
                fetch?.let { w(" FETCH NEXT ", it, " ROWS ONLY") }
            }
        }

        /**
         * Clauses in SQL order: SELECT, DISTINCT, TOP for SQL Server, the select list, FROM,
         * WHERE, GROUP BY, HAVING and last a per-part limit.
         */
        fun part(n: UnionPart) {
            w("SELECT ", if (n.distinct) "DISTINCT " else "")
            if (dbms == DatabaseType.MS_SQL_SERVER) n.top?.let { w("TOP (", it, ") ") }
            list(n.selectList)
            if (n.fromList.isNotEmpty()) w(" FROM ").also { list(n.fromList) }
            n.where?.let { w(" WHERE ", it) }
            if (n.groupBy.isNotEmpty()) w(" GROUP BY ").also { list(n.groupBy) }
            n.having?.let { w(" HAVING ", it) }
            // Outside SQL Server, the TOP of a part in a multi-part union is written inside the
            // part, as LIMIT for SQLite and FETCH FIRST ... ROWS ONLY otherwise; a lone part's TOP
            // was moved to the statement by select.
            if (dbms != DatabaseType.MS_SQL_SERVER && (n.parent as SelectStatement).unionParts.size > 1) {
                n.top?.let { w(if (dbms == DatabaseType.SQLITE) " LIMIT " else " FETCH FIRST ", it, if (dbms == DatabaseType.SQLITE) "" else " ROWS ONLY") }
            }
        }

        /**
         * Renders one expression; operator expressions come out parenthesized, so the text does
         * not depend on the dialect's operator precedence.
         */
        fun expression(e: IExpression) {
            when (e) {
                is DbFieldExpression -> w(id(e.tableAlias.fullName), ".", id(nameTerminator.getFieldDbName(e)))
                is ParameterExpression -> {
                    // A list value expands into one placeholder per element, named with its index:
                    // a list parameter ids with two elements gives :ids_0, :ids_1, as an IN list
                    // takes them.
                    val value = values[e.name]
                    if (value is List<*>) value.forEachIndexed { i, v -> w(if (i > 0) ", " else "", bind("${e.name.namePlain}_$i", v, e)) }
                    else w(bind(e.name.namePlain, value, e))
                }
                is ConstantExpression -> w(bind("c${parameters.size + 1}", sliceValue(e.value, constantTarget(e.value)), e))
                is ColumnAliasExpression -> w(id(e.alias.fullName))
                is ColumnNumberExpression -> w(e.number)
                is CompareExpression -> w("(", e.first, " ", COMPARE.getValue(e.operator), " ", e.second, ")")
                is LogicalMultiExpression -> w("(").also { list(e.operands, " ${e.operator.name} ") }.also { w(")") }
                is LogicalNotExpression -> w("(NOT ", e.operand, ")")
                is ArithmeticExpression -> if (e.operation == ArithmeticOperation.MODULO && dbms != DatabaseType.SQLITE && dbms != DatabaseType.MS_SQL_SERVER)
                    // MOD is used by dialects other than SQLite and SQL Server, which take %;
                    // SQLite divides as REAL so that two integers don't give a truncated integer
                    // quotient.
                    w("MOD(", e.first, ", ", e.second, ")")
                else if (e.operation == ArithmeticOperation.DIVISION && dbms == DatabaseType.SQLITE) w("(CAST(", e.first, " AS REAL) / ", e.second, ")")
                else w("(", e.first, " ", ARITHMETIC.getValue(e.operation), " ", e.second, ")")
                is UnarySignExpression -> w("(", if (e.sign == Sign.MINUS) "-" else "+", e.operand, ")")
                is ConcatenationExpression -> w("(", e.first, if (dbms == DatabaseType.MS_SQL_SERVER) " + " else " || ", e.second, ")")
                is IsNullExpression -> w("(", e.operand, if (e.not) " IS NOT NULL)" else " IS NULL)")
                is InListExpression -> w("(", e.check, if (e.not) " NOT IN (" else " IN (").also { list(e.list) }.also { w("))") }
                is InSelectExpression -> w("(", e.check, if (e.not) " NOT IN (" else " IN (", e.select.select, "))")
                is ExistsExpression -> w("EXISTS (", e.select.select, ")")
                is BetweenExpression -> w("(", e.check, if (e.not) " NOT BETWEEN " else " BETWEEN ", e.from, " AND ", e.to, ")")
                is LikeExpression -> w("(", e.check, if (e.not) " NOT LIKE " else " LIKE ", e.pattern, " ESCAPE ", e.escape, ")")
                is MatchesExpression -> when (dbms) {
                    DatabaseType.POSTGRESQL -> w("(", e.check, if (e.inverted) " !~* " else " ~* ", e.pattern, ")") // strings compare case-insensitively
                    else -> w(if (e.inverted) "(NOT REGEXP_LIKE(" else "(REGEXP_LIKE(", e.check, ", ", e.pattern, "))")
                }
                is IsDistinctFromExpression -> w("(", e.first, if (e.not) " IS NOT DISTINCT FROM " else " IS DISTINCT FROM ", e.second, ")")
                is CaseExpression -> {
                    // The check is optional, giving a simple or a searched CASE; w skips the null
                    // parts.
                    w("CASE ", e.check?.let { listOf(it, " ") })
                    e.alternatives.forEach { w("WHEN ", it.predicate, " THEN ", it.value, " ") }
                    w(e.elseValue?.let { listOf("ELSE ", it, " ") }, "END")
                }
                is CastExpression -> {
                    // A cast to a limited string gets a wrapper only for SQLite: a length of 10
                    // gives SUBSTR(CAST(x AS type), 1, 10).
                    val length = ((e.descriptor as? StringTypeDescriptor)?.length as? Length.Limited)?.value?.takeIf { dbms == DatabaseType.SQLITE }
                    w(if (length != null) "SUBSTR(" else "", "CAST(", e.operand, " AS ", sqlType(e.type as PrimitiveTypeMirror, e.descriptor).name, ")")
                    length?.let { w(", 1, ", it, ")") } // SQLite keeps no lengths
                }
                is CountAllExpression -> w("COUNT(*)")
                is UnaryAggregateExpression -> w(e.function.name, if (e.distinct) "(DISTINCT " else "(", e.operand, ")")
                is FunctionExpression -> function(e)
                is TupleExpression -> w("(").also { list(e.items) }.also { w(")") }
                is DbJsonbBuildObjectExpression -> {
                    // Keys are written as quoted literals and values as expressions: keys a and b
                    // give jsonb_build_object('a', v1, 'b', v2).
                    w("jsonb_build_object(")
                    e.keys.forEachIndexed { i, key -> w(if (i > 0) ", '" else "'", key, "', ", e.values[i]) }
                    w(")")
                }
                is DbGetJsonbObjectElementExpression ->
                    w("CAST((", e.jsonbObject, " ->> '", e.key, "') AS ", sqlType(e.type as PrimitiveTypeMirror, e.descriptor).name, ")")
                is DbArbitraryFunctionExpression -> w(e.name, "(").also { list(e.arguments) }.also { w(")") }
                else -> throw createValidationException(e, messages.unsupported_expression(e.javaClass.simpleName))
            }
        }

        /** A function under the name and in the form of the DBMS. */
        fun function(e: FunctionExpression) {
            // Dialect flags for the branches below.
            val msSql = dbms == DatabaseType.MS_SQL_SERVER
            val sqlite = dbms == DatabaseType.SQLITE
            val pg = dbms == DatabaseType.POSTGRESQL
            val p = e.parameters
            /** The [unit] part of the date-time [x] as a number. */
            fun part(unit: String, x: Any) = if (msSql) listOf("DATEPART(", unit, ", ", x, ")") else listOf("FLOOR(EXTRACT(", unit, " FROM ", x, "))")
            // Picks the dialect form of each built-in function; any other function is written as
            // its name with its arguments. The date-time constructor starts from 0001-01-01 and
            // shifts by year − 1, month − 1 and day − 1, then by hours, minutes, seconds and a
            // last argument in nanoseconds, which PostgreSQL takes as microseconds (divided by
            // 1000) and SQLite as seconds (divided by 1e9).
            when (e) {
                is IsNullFunctionExpression -> w(if (msSql) "ISNULL(" else "COALESCE(", p[0], ", ", p[1], ")")
                is IntPartFunctionExpression -> if (sqlite) w("CAST(", p[0], " AS INTEGER)") else w(if (msSql) "ROUND(" else "TRUNC(", p[0], if (msSql) ", 0, 1)" else ")")
                is RoundFunctionExpression -> w("ROUND(", p[0], ", ", e.scale, ")")
                is TruncFunctionExpression -> if (sqlite) w("(CAST(", p[0], " * 1e", e.digits, " AS INTEGER) / 1e", e.digits, ")")
                else w(if (msSql) "ROUND(" else "TRUNC(", p[0], ", ", e.digits, if (msSql) ", 1)" else ")")
                is StringLengthFunctionExpression -> w(if (msSql) "LEN(" else "LENGTH(", p[0], ")")
                is ByteSizeFunctionExpression ->
                    if (sqlite) w("LENGTH(CAST(", p[0], " AS BLOB))") else w(if (msSql) "DATALENGTH(" else "OCTET_LENGTH(", p[0], ")")
                is DbSubstringFunctionExpression ->
                    w(if (sqlite) "SUBSTR(" else "SUBSTRING(", p[0], ", CAST(", p[1], " AS INTEGER), CAST(", p[2], " AS INTEGER))")
                is DateTimeAddFunctionExpression -> {
                    // The unit name derives from the chrono field's base unit: Days gives DAY,
                    // Millis gives MILLISECOND.
                    val unit = e.definition.part.chronoField.baseUnit.toString().uppercase().removeSuffix("S").replace("MILLI", "MILLISECOND")
                    shifted(p[0], listOf(unit to p[1]))
                }
                is DateTimeFunctionExpression, is DateTimeConstructionFunctionExpression ->
                    shifted(if (sqlite) "'0001-01-01'" else if (msSql) "CAST('0001-01-01T00:00:00' AS DATETIME2)" else "TIMESTAMP '0001-01-01 00:00:00'", p.mapIndexed { i, x ->
                        listOf("YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", if (pg) "MICROSECOND" else if (sqlite) "SECOND" else "NANOSECOND")[i] to
                            listOf("(", x, if (i < 3) " - 1)" else if (i < 6) ")" else if (pg) " / 1000)" else if (sqlite) " / 1e9)" else ")")
                    })
                is DateTimePeriodStartFunctionExpression, is DateTimePeriodEndFunctionExpression -> unit(e, dateTimePeriods).let { unit ->
                    val start = if (!msSql) listOf("DATE_TRUNC('", unit, "', ", if (pg) listOf("CAST(", p[0], " AS TIMESTAMP)") else p[0], ")")
                    else if (unit == "SECOND") listOf("DATEADD(NANOSECOND, -DATEPART(NANOSECOND, ", p[0], "), ", p[0], ")") // seconds since 1900 overflow DATEDIFF
                    else listOf("DATEADD(", unit, ", DATEDIFF(", unit, ", 0, ", if (unit == "WEEK") listOf("DATEADD(DAY, -1, ", p[0], ")") else p[0], "), 0)") // weeks from Monday, not Sunday
                    // The end of a period is its start plus one unit, three months for a quarter,
                    // minus one second: for 15 March the month ends at 31 March 23:59:59.
                    if (e is DateTimePeriodStartFunctionExpression) w(start)
                    else shifted(start, listOf(if (unit == "QUARTER") "MONTH" to 3 else unit to 1, "SECOND" to -1))
                }
                is DateTimePartChangeFunctionExpression -> unit(e, dateTimeParts.keys).let { unit ->
                    shifted(p[0], listOf(unit to listOf("(", p[2], " - ", part(unit, p[0]), ")")))
                }
                is DateTimePartFunctionExpression ->
                    w(part(e.definition.part.name.substringBefore('_').replace("MILLI", "MILLISECOND").replace("NANO", "NANOSECOND"), p[0]))
                is DayOfYearFunctionExpression ->
                    if (msSql) w("DATEPART(DAYOFYEAR, ", p[0], ")") else w("EXTRACT(", if (dbms == DatabaseType.POSTGRESQL) "DOY" else "DAY_OF_YEAR", " FROM ", p[0], ")")
                is DbDayOfWeekFunctionExpression, is DayOfWeekFunctionExpression ->
                    if (msSql && e is DayOfWeekFunctionExpression) w("((DATEPART(WEEKDAY, ", p[0], ") + @@DATEFIRST + 5) % 7 + 1)") // 1 for Monday, whatever DATEFIRST
                    else if (msSql) w("DATEPART(WEEKDAY, ", p[0], ")") else w("EXTRACT(", if (dbms == DatabaseType.POSTGRESQL) "ISODOW" else "ISO_DAY_OF_WEEK", " FROM ", p[0], ")")
                is DateTimeDiffFunctionExpression -> if (dbms != DatabaseType.POSTGRESQL)
                    // Outside PostgreSQL, DATEDIFF counts days or milliseconds; PostgreSQL
                    // subtracts dates for days, and otherwise takes the epoch seconds of the
                    // interval times 1000.
                    w("DATEDIFF(", if (e.description == DateTimeDiffFunctionExpression.Days) "DAY" else "MILLISECOND", ", ", p[0], ", ", p[1], ")")
                else if (e.description == DateTimeDiffFunctionExpression.Days) w("(CAST(", p[1], " AS DATE) - CAST(", p[0], " AS DATE))")
                else w("FLOOR(EXTRACT(EPOCH FROM (", p[1], " - ", p[0], ")) * 1000)")
                is DateTimeToDateFunctionExpression -> w("CAST(", p[0], " AS DATE)")
                is DateTimeToTimeFunctionExpression -> w("CAST(", p[0], " AS TIME)")
                is DateToDateTimeFunctionExpression -> w("CAST(", p[0], if (msSql) " AS DATETIME2)" else " AS TIMESTAMP)")
                else -> w(e.name, "(").also { list(p) }.also { w(")") }
            }
        }

        /** [base] moved in turn by each amount of its unit in [shifts]. */
        fun shifted(base: Any, shifts: List<Pair<String, Any>>) = if (dbms == DatabaseType.POSTGRESQL) {
            // All three forms apply the shifts in list order. PostgreSQL nests one parenthesis per
            // shift: a years then b months give ((base + a * INTERVAL '1 YEAR') + b * INTERVAL '1
            // MONTH').
            w("(".repeat(shifts.size), base).also { shifts.forEach { (unit, amount) -> w(" + ", amount, " * INTERVAL '1 ", unit, "')") } }
        } else if (dbms == DatabaseType.SQLITE) {
            // SQLite adds the shifts as STRFTIME modifiers such as a || ' YEARS'; other dialects
            // nest DATEADD calls with the last shift outermost, so the first shift is applied
            // first.
            w("STRFTIME('%Y-%m-%d %H:%M:%f', ", base).also { shifts.forEach { (unit, amount) -> w(", ", amount, " || ' ", unit, "S'") } }.also { w(")") }
        } else shifts.asReversed().forEach { (unit, amount) -> w("DATEADD(", unit, ", ", amount, ", ") }.also { w(base, ")".repeat(shifts.size)) }

        /** The period or part that the string constant second argument of [e] names, one of [names]. */
        fun unit(e: FunctionExpression, names: Set<String>) =
            ((e.parameters[1] as? ConstantExpression)?.value as? String)?.uppercase()?.takeIf { it in names }
                ?: throw createValidationException(e, messages.unsupported_expression(e.name))

        /**
         * The slot a constant is sliced for comes from the mapping of its primitive nature, taking
         * the first slot; a null constant has no target and is bound as null.
         */
        fun constantTarget(value: Any?): SlotEssence? =
            if (value == null) null else typesMapping.findMapping((value.getTypeMirror(typeMap) as PrimitiveTypeMirror).nature)?.essence?.forSlot(0)

        /** Binds [value] as the parameter [name]; typed by a cast where the DBMS can't tell the type from the place. */
        fun bind(name: String, value: Any?, node: IExpression): String {
            // A null value, or a type that can't be determined, leaves the parameter without a
            // type, so it is written bare.
            val type = value?.let { runCatching { valueType(it) }.getOrNull() }
            parameters[SqlIdentifier.name(name)] = ConstantSqlExpression(value, type)
            val parent = node.parent
            // Under these parents the placeholder is written with a cast to its type; elsewhere,
            // for example inside a comparison, it is written bare.
            val typed = parent is ExpressionSelectListItem || parent is ArithmeticExpression || parent is ConcatenationExpression ||
                parent is UnarySignExpression || parent is FunctionExpression || parent is CaseExpression ||
                parent is CaseExpression.Alternative || parent is UnaryAggregateExpression || parent is DbJsonbBuildObjectExpression
            // The cast names the SQL type found by valueType; without a type the bare :name is
            // written.
            return if (typed && type != null) "CAST(:$name AS ${type.name})" else ":$name"
        }

        /**
         * The SQL type of a bound value, found from its DB type mirror; only decimals get a
         * descriptor.
         */
        fun valueType(value: Any): SqlType {
            val mirror = value.getTypeMirror(DB_TYPE_MAP) as PrimitiveTypeMirror
            // A negative scale is raised to 0, and at least one integer digit is kept: 1E+3
            // becomes 1000 with four integer digits, and 0.05 gives one integer and two fractional
            // digits.
            val descriptor: TypeDescriptor? = when (value) {
                is BigDecimal -> value.setScale(maxOf(value.scale(), 0)).let { DecimalTypeDescriptor.create(maxOf(it.precision() - it.scale(), 1), it.scale()) }
                else -> null
            }
            return sqlType(mirror, descriptor)
        }

        /**
         * The string length, the decimal's total and fractional digits and the string's case
         * sensitivity go to the dialect's conversions; without a matching descriptor they are
         * null.
         */
        fun sqlType(type: PrimitiveTypeMirror, descriptor: TypeDescriptor?): SqlType {
            val length = ((descriptor as? StringTypeDescriptor)?.length as? Length.Limited)?.value
            val decimal = descriptor as? DecimalTypeDescriptor
            return conversions.getDbColumnType(
                type, false, length, decimal?.length, decimal?.fractionalPartLength,
                (descriptor as? StringTypeDescriptor)?.caseSensitive, null
            )
        }
    }

    /**
     * Operator texts; getValue throws for an operator missing from its table.
     */
    private companion object {
        val COMPARE = mapOf(
            CompareOperator.EQ to "=", CompareOperator.NOT_EQ to "<>", CompareOperator.LESS to "<",
            CompareOperator.LESS_OR_EQ to "<=", CompareOperator.GREATER to ">", CompareOperator.GREATER_OR_EQ to ">="
        )
        /**
         * MODULO maps to %, which only SQLite and SQL Server reach, since the other dialects write
         * MOD.
         */
        val ARITHMETIC = mapOf(
            ArithmeticOperation.ADDITION to "+", ArithmeticOperation.SUBTRACTION to "-", ArithmeticOperation.MULTIPLICATION to "*",
            ArithmeticOperation.DIVISION to "/", ArithmeticOperation.MODULO to "%"
        )
    }
}
