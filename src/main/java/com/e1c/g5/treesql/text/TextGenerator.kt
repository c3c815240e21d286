/*
 * Renders a query AST back to TreeSQL text by walking it recursively and appending to the shared
 * QueryStringBuilder. generate dispatches on the node's type, writes keywords itself and calls
 * back into generate for child nodes. Helpers such as all, clause and sub lay out lists and
 * optional clauses and add parentheses. Parentheses come from comparing the precedence of a child
 * with the minimum its position needs, so only the ones the tree shape needs are written. Names go
 * through id, short and long, which quote any part that is not a plain identifier.
 */
package com.e1c.g5.treesql.text

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.*
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.*
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.*
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.ast.statements.supplementary.*
import com.e1c.g5.treesql.parser.RESERVED_WORDS
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * Renders an AST back to TreeSQL text into [builder] (for logs, cache keys and rewritten statements).
 */
open class TextGenerator(protected val builder: QueryStringBuilder) {
    /**
     * Writes the text of [node] to the builder.
     */
    open fun generate(node: IQueryNode) {
        // Cases are tested top to bottom, so a node type that matches more than one branch takes
        // the first; any node with no branch falls to the last one.
        when (node) {
            is Batch -> node.statements.forEachIndexed { i, s -> if (i > 0) a(";\n"); generate(s) }
            is SelectStatement -> {
                // Union part i takes its join keyword from unionTypes[i], and a missing entry
                // gives plain UNION; ORDER BY, INDEX BY, OFFSET and FETCH then follow the last
                // part and so apply to the whole union.
                node.unionParts.forEachIndexed { i, part ->
                    if (i > 0) a(if (node.unionTypes.getOrNull(i) == UnionType.ALL) " UNION ALL " else " UNION ")
                    generate(part)
                }
                clause(" ORDER BY ", node.orderBy)
                clause(" INDEX BY ", node.indexBy)
                node.offset?.let { a(" OFFSET "); generate(it) }
                node.fetch?.let { a(" FETCH "); generate(it) }
            }
            is UnionPart -> {
                a("SELECT ")
                if (node.distinct) a("DISTINCT ")
                // With a minimum of 9, only a plain operand stays bare: TOP 10 stays as it is,
                // while TOP a + b or a negative constant gets parentheses.
                node.top?.let { a("TOP "); sub(it, 9); a(" ") }
                all("", node.selectList)
                node.externalName?.let { a(" INTO ").a(long(it)) }
                clause(" FROM ", node.fromList)
                node.where?.let { a(" WHERE "); generate(it) }
                clause(" GROUP BY ", node.groupBy)
                node.having?.let { a(" HAVING "); generate(it) }
                if (node.forUpdate.isNotEmpty()) a(" FOR UPDATE ").a(node.forUpdate.joinToString(", ") { long(it) })
            }
            is AsteriskSelectListItem -> a(node.sourceAlias?.let { short(it) + ".*" } ?: "*")
            is ExpressionSelectListItem -> { generate(node.expression); node.alias?.let { a(" AS ").a(short(it)) } }
            is NamedFromListItem -> {
                a(long(node.name))
                if (node.parameters.isNotEmpty()) all("(", node.parameters).a(")")
                // AS is written only if the alias would not come out of the name itself: Goods
                // over Catalog.Goods is left out, while G, or any alias with a namespace, is
                // written.
                if (node.alias.namePlain != node.name.namePlain.substringAfterLast('.') || node.alias.namespace.isNotEmpty()) {
                    a(" AS ").a(short(node.alias))
                }
            }
            is VirtualTableParameter -> { node.name?.let { a(short(it)).a(" => ") }; generate(node.value) }
            is SubQueryFromListItem -> { a("("); generate(node.subQuery); a(") AS ").a(short(node.alias)) }
            is JoinFromListItem -> {
                generate(node.left)
                a(" ${node.type} JOIN ")
                // A join on the right is put in parentheses but one on the left is not, so
                // left-nested joins come out as a flat chain and right-nested ones keep their
                // grouping.
                if (node.right is JoinFromListItem) { a("("); generate(node.right); a(")") } else generate(node.right)
                a(" ON ")
                generate(node.condition)
            }
            is ExpressionWithDirection -> { generate(node.expression); if (node.direction == OrderDirection.DESC) a(" DESC") }
            is InsertValuesStatement -> {
                a("INSERT INTO ").a(long(node.table)).a(fields(node.fields)).a(" VALUES ")
                // Each row goes in its own parentheses and rows are separated by commas, for
                // example VALUES (1, 2), (3, 4).
                node.rows.forEachIndexed { i, row -> if (i > 0) a(", "); all("(", row).a(")") }
            }
            is InsertSelectStatement -> { a("INSERT INTO ").a(long(node.table)).a(fields(node.fields)).a(" "); generate(node.select) }
            is ExpressionInsertValue -> generate(node.expression)
            is DefaultInsertValue -> a("DEFAULT")
            is UpdateStatement -> {
                a("UPDATE ")
                generate(node.target)
                all(" SET ", node.set)
                fromAndWhere(node)
            }
            is SetExpressionsFieldValue -> if (node.fields.size == 1) {
                a(short(node.fields[0])).a(" = ")
                generate(node.expressions[0])
            } else {
                // fields puts a space before its list, which trim removes, so two fields give (a,
                // b) = (x, y).
                a(fields(node.fields).trim()).a(" = ")
                all("(", node.expressions).a(")")
            }
            is SetDefaultFieldValue ->
                a(if (node.fields.size == 1) short(node.fields[0]) else fields(node.fields).trim()).a(" = DEFAULT")
            is DeleteStatement -> { a("DELETE FROM "); generate(node.target); fromAndWhere(node) }
            is CreateTempTableStatement -> { a("CREATE TEMP TABLE "); generate(node.tempTableName); all(" (", node.fields).a(")") }
            is RegularFieldDescription -> { a(short(node.name)).a(" "); all("", node.types, " | ") }
            is IdentityFieldDescription -> a(short(node.name)).a(" IDENTITY")
            is ExpressionFieldDescription -> { a(short(node.name)).a(" AS "); generate(node.expression) }
            is FieldTypeDescription -> a(long(node.typeName) + qualifiers(node.qualifiers))
            is CreateIndexStatement -> { a("CREATE INDEX ON "); generate(node.tempTableName); a(fields(node.fields)) }
            is DropStatement -> { a("DROP TABLE "); generate(node.tempTableName) }
            is TruncateStatement -> { a("TRUNCATE TABLE "); generate(node.tempTableName) }
            is DataNode<*> -> a(node.value.let { if (it is LongName) long(it) else if (it is ShortName) short(it) else "$it" })
            is LogicalMultiExpression -> operands(node.operands, " ${node.operator} ", precedence(node) + 1)
            is LogicalNotExpression -> { a("NOT "); sub(node.operand, 3) }
            is CompareExpression -> { sub(node.first, 5); a(" ${COMPARE[node.operator.ordinal]} "); sub(node.second, 5) }
            is IsNullExpression -> { sub(node.operand, 5); a(if (node.not) " IS NOT NULL" else " IS NULL") }
            is IsDistinctFromExpression -> {
                sub(node.first, 5)
                a(if (node.not) " IS NOT DISTINCT FROM " else " IS DISTINCT FROM ")
                sub(node.second, 5)
            }
            is BetweenExpression -> {
                sub(node.check, 5)
                a(not(node.not, "BETWEEN "))
                sub(node.from, 5)
                a(" AND ")
                sub(node.to, 5)
            }
            is InListExpression -> { sub(node.check, 5); all(not(node.not, "IN ("), node.list).a(")") }
            is InSelectExpression -> { sub(node.check, 5); a(not(node.not, "IN ")); generate(node.select) }
            is ExistsExpression -> { a("EXISTS "); generate(node.select) }
            is SelectExpressionFragment -> { a("("); generate(node.select); a(")") }
            is LikeExpression -> {
                sub(node.check, 5)
                a(not(node.not, "LIKE "))
                sub(node.pattern, 5)
                // ESCAPE is always written, so every LIKE comes out with all three operands.
                a(" ESCAPE ")
                sub(node.escape, 5)
            }
            is MatchesExpression -> { sub(node.check, 5); a(not(node.inverted, "MATCHES ")); sub(node.pattern, 5) }
            is RefsExpression -> { sub(node.check, 5); a(" REFS ").a(node.views.joinToString(", ") { long(it) }) }
            is ConcatenationExpression -> { sub(node.first, 5); a(" || "); sub(node.second, 6) }
            is ArithmeticExpression -> {
                // The right operand needs one level more than the left, so a - (b - c) keeps its
                // parentheses and (a - b) - c comes out as a - b - c.
                val p = precedence(node)
                sub(node.first, p)
                // The character at the operation's ordinal in this string is the sign, so ordinals
                // 0 and 1 are + and -.
                a(" ${"+-*/%"[node.operation.ordinal]} ")
                sub(node.second, p + 1)
            }
            is UnarySignExpression -> {
                a(if (node.sign == Sign.MINUS) "-" else "+")
                val operand = node.operand
                // A numeric constant after the sign always gets parentheses, so the sign is kept
                // apart from the digits, and minus -3 comes out as -(-3), not --3; other operands
                // are wrapped unless they are plain, such as -(a + b).
                if (operand is ConstantExpression && operand.value is Number) { a("("); generate(operand); a(")") } else sub(operand, 9)
            }
            is CaseExpression -> {
                // When check is set, this is the simple form CASE x WHEN ...; without it, each
                // WHEN holds its own condition.
                a("CASE")
                node.check?.let { a(" "); generate(it) }
                node.alternatives.forEach { a(" "); generate(it) }
                node.elseValue?.let { a(" ELSE "); generate(it) }
                a(" END")
            }
            is CaseExpression.Alternative -> { a("WHEN "); generate(node.predicate); a(" THEN "); generate(node.value) }
            is CastExpression -> { a("CAST("); generate(node.operand); a(" AS ").a(type(node)).a(")") }
            is TupleExpression -> all("(", node.items).a(")")
            is CountAllExpression -> a("COUNT(*)")
            is UnaryAggregateExpression -> { a("${node.function}(" + if (node.distinct) "DISTINCT " else ""); generate(node.operand); a(")") }
            is FunctionExpression -> all(id(node.name) + "(", node.parameters).a(")")
            is DbArbitraryFunctionExpression -> all(node.name + "(", node.arguments).a(")")
            is AttributeExpression -> attribute(node.operand, node.attribute)
            is StructureFieldExpression -> attribute(node.operand, node.fieldName)
            is ConstantExpression -> a(constant(node.value))
            is ParameterExpression -> a("&" + node.name.namePlain)
            is LiteralParameterExpression -> a("&" + node.name.namePlain)
            is NameExpression -> a(long(node.name))
            is NamedValueExpression -> a("VALUE(").a(long(node.name)).a(")")
            is FieldExpression -> a((node.tableAlias?.let { short(it) + "." } ?: "") + short(node.field))
            is ColumnAliasExpression -> a(short(node.alias))
            is ColumnNumberExpression -> a(node.number.toString())
            is RestrictedTypesExpression -> generate(node.operand)
            is RemoveTypesExpression -> generate(node.operand)
            else -> all(node.javaClass.simpleName.removeSuffix("Expression") + "(", node.childNodes).a(")")
        }
    }

    /**
     * Returns this generator so that calls can be chained.
     */
    private fun a(text: CharSequence): TextGenerator = also { builder.append(text) }

    /**
     * The prefix is written even for an empty list, so an empty function call comes out as name().
     */
    private fun all(prefix: String, nodes: List<IQueryNode>, separator: String = ", "): TextGenerator {
        a(prefix)
        nodes.forEachIndexed { i, n -> if (i > 0) a(separator); generate(n) }
        return this
    }

    /**
     * Unlike all, writes nothing at all, keyword included, for an empty list.
     */
    private fun clause(prefix: String, nodes: List<IQueryNode>) {
        if (nodes.isNotEmpty()) all(prefix, nodes)
    }

    /**
     * The operands of AND and OR get a minimum of the operator's precedence plus one: under OR (1)
     * an AND operand (2) stays bare, while under AND (2) an OR operand or a nested AND is put in
     * parentheses.
     */
    private fun operands(nodes: List<IQueryNode>, separator: String, min: Int) =
        nodes.forEachIndexed { i, n -> if (i > 0) a(separator); sub(n, min) }

    /** Writes [node], in parentheses when it binds more loosely than [min]. */
    private fun sub(node: IQueryNode, min: Int) {
        if (precedence(node) < min) { a("("); generate(node); a(")") } else generate(node)
    }

    private fun fromAndWhere(node: IDmlWithFromStatement) {
        clause(" FROM ", node.fromList)
        node.where?.let { a(" WHERE "); generate(it) }
    }

    private fun attribute(operand: IExpression, name: ShortName) {
        // A bare name is always put in parentheses, because long writes its parts with dots and
        // Name.attr would read as one longer name.
        if (operand is NameExpression) { a("("); generate(operand); a(")") } else sub(operand, 9)
        a(".").a(short(name))
    }

    /**
     * Gives " NOT IN (" or " IN (", with the leading space, so callers write it right after the
     * operand.
     */
    private fun not(not: Boolean, keyword: String) = (if (not) " NOT " else " ") + keyword

    /**
     * An empty list gives an empty string; otherwise there is a space before the parentheses, as
     * in " (a, b)".
     */
    private fun fields(names: List<ShortName>) = if (names.isEmpty()) "" else names.joinToString(", ", " (", ")") { short(it) }

    private fun qualifiers(q: List<Int>) = if (q.isEmpty()) "" else q.joinToString(", ", "(", ")")

    /**
     * A primitive type is written as its nature with any size, such as a decimal with length 10
     * and fractional length 2 as (10, 2); a structural type is written as its long name.
     */
    private fun type(node: CastExpression): String = when (val t = node.type) {
        is PrimitiveTypeMirror -> id(t.nature.name) + when (val d = node.descriptor) {
            is StringTypeDescriptor -> length(d.length)
            is BinaryTypeDescriptor -> length(d.length)
            is DecimalTypeDescriptor -> qualifiers(listOf(d.length, d.fractionalPartLength))
            else -> ""
        }
        is StructuralTypeMirror -> long(t.name)
        else -> t.toString()
    }

    /**
     * An unlimited length writes no size at all.
     */
    private fun length(l: Length) = if (l is Length.Limited) "(${l.value})" else ""

    /**
     * BigDecimal uses toPlainString, so a value such as 1E+3 comes out as 1000; quotes inside text
     * are doubled, so it's becomes 'it''s'.
     */
    private fun constant(v: Any?): String = when (v) {
        null -> "NULL"
        true -> "TRUE"
        false -> "FALSE"
        is BigDecimal -> v.toPlainString()
        is Number -> v.toString()
        is LocalDate -> "DATE '$v'"
        is LocalTime -> "TIME '$v'"
        is LocalDateTime -> "DATETIME '$v'"
        else -> "'" + v.toString().replace("'", "''") + "'"
    }

    /**
     * Bigger numbers bind tighter: OR 1, AND 2, NOT 3, predicates 4, concatenation 5, additive 6,
     * multiplicative 7, sign 8, everything else 9. A negative number constant counts as a sign, so
     * places that need 9 wrap it in parentheses.
     */
    private fun precedence(node: IQueryNode): Int = when (node) {
        is LogicalMultiExpression -> if (node.operator == LogicalOperator.OR) 1 else 2
        is LogicalNotExpression -> 3
        is CompareExpression, is IsNullExpression, is IsDistinctFromExpression, is BetweenExpression,
        is InListExpression, is InSelectExpression, is LikeExpression, is MatchesExpression, is RefsExpression -> 4
        is ConcatenationExpression -> 5
        is ArithmeticExpression -> if (node.operation.ordinal < 2) 6 else 7
        is UnarySignExpression -> 8
        is ConstantExpression -> if (node.value is Number && "${node.value}".startsWith("-")) 8 else 9
        else -> 9
    }

    /**
     * A name is quoted when it is empty, starts with anything but a letter or underscore, holds
     * any other character, or is in RESERVED_WORDS whatever its case; quotes inside are doubled,
     * so my name becomes "my name".
     */
    private fun id(s: String) =
        if (s.isNotEmpty() && (s[0].isLetter() || s[0] == '_') && s.all { it.isLetterOrDigit() || it == '_' } &&
            s.uppercase() !in RESERVED_WORDS) s else "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * An empty namespace adds nothing; otherwise the namespace is written with :: before the name.
     */
    private fun ns(namespace: String) = if (namespace.isEmpty()) "" else id(namespace) + "::"

    private fun short(n: ShortName) = ns(n.namespace) + id(n.namePlain)

    /**
     * Each part between dots is quoted on its own, so only the parts that need it get quotes.
     */
    private fun long(n: LongName) = ns(n.namespace) + n.namePlain.split('.').joinToString(".") { id(it) }

    private companion object {
        /** The signs of [CompareOperator], in its order. */
        val COMPARE = listOf("=", "<>", "<", "<=", ">", ">=")
    }
}
