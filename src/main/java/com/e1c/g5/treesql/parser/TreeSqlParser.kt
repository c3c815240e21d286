/*
 * Turns TreeSQL text into a Batch of statement nodes in two passes. lex first splits the whole
 * text into tokens that carry their line and column, with an end token at the close. Parse then
 * walks that list by recursive descent with one method per grammar level; its state is the cursor
 * and the hasParameters flag. Expressions go from loosest to tightest binding: OR, AND, NOT,
 * predicates, `||`, `+ -`, `* / %`, unary sign, attribute access, primary. Each node gets the
 * position of its first token, errors throw TreeSqlValidationException, and function calls stay
 * generic FunctionExpressions under ParsedFunctionDescription.
 */
package com.e1c.g5.treesql.parser

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.*
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.*
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.NamedValueExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.ast.statements.supplementary.*
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.parser.api.ParseResult
import com.e1c.g5.treesql.parser.api.ParsedNodeInfo
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.math.BigDecimal

/** Words that are keywords only and can be names only when quoted (`"Order"`). */
internal val RESERVED_WORDS = ("SELECT DISTINCT TOP INTO FROM WHERE GROUP BY HAVING ORDER UNION ALL AS ON JOIN INNER " +
    "LEFT RIGHT FULL OUTER AND OR NOT IN IS NULL LIKE ESCAPE BETWEEN EXISTS CASE WHEN THEN ELSE END CAST TRUE FALSE " +
    "INSERT VALUES DEFAULT UPDATE SET DELETE CREATE DROP TRUNCATE INDEX ASC DESC OFFSET FETCH FOR").split(' ').toSet()

/** The description of the function nodes the parser makes: a name and arguments, bound to a function later. */
object ParsedFunctionDescription : FunctionExpressionDescriptionBase() {
    // call() builds nodes of the same kind, and init gives them the name as written and the
    // arguments.
    override fun createBlank(): FunctionExpression = FunctionExpression(this)
}

/** Parses TreeSQL text with English keywords; type names in CAST resolve through [types]. */
internal class TreeSqlParser(
    private val types: ITypeMirrorRegistry<IG5Type>,
    private val ownerName: QNames?,
) : ITreeSqlParser {
    /**
     * The whole text is lexed before parsing starts, and hasParameters is read only after batch()
     * returns. It is set in primary whenever a `&name` is parsed as an expression.
     */
    override fun parseBatch(text: String): ParseResult<Batch> = Parse(lex(text)).run {
        ParseResult(ParsedNodeInfo(batch(), hasParameters))
    }

    /** A token: kind `i` word, `q` quoted name, `n` number, `s` string, `p` parameter, `o` operator, `e` end. */
    private class Tok(val kind: Char, val text: String, val pos: TextPosition)

    /**
     * The Nothing return type lets callers use fail after `?:` and as a when branch.
     */
    private fun fail(pos: TextPosition, message: String): Nothing =
        throw TreeSqlValidationException(pos, "Syntax error at $pos: $message")

    /**
     * Each pass of the loop skips whitespace and comments and then reads exactly one token. The
     * result always ends with a single 'e' token placed at the end of the text.
     */
    private fun lex(s: String): List<Tok> {
        val r = ArrayList<Tok>()
        var i = 0
        var line = 1
        var lineStart = 0
        /**
         * Line and column are 1-based: with lineStart 10, offset 13 gives column 4.
         */
        fun pos(at: Int) = TextPosition(line, at - lineStart + 1)
        fun skipTo(end: Int) {
            // Only skipTo counts newlines, so anything that may span lines (whitespace, comments,
            // quoted text) must advance through it; words, numbers and operators advance i
            // directly.
            while (i < end) if (s[i++] == '\n') { line++; lineStart = i }
        }
        while (true) {
            while (i < s.length) when {
                s[i].isWhitespace() -> skipTo(i + 1)
                // The comment stops before its newline, and the next pass then counts that newline
                // as whitespace.
                s.startsWith("//", i) -> skipTo(s.indexOf('\n', i).let { if (it < 0) s.length else it })
                s.startsWith("/*", i) -> skipTo(s.indexOf("*/", i).let { if (it < 0) fail(pos(i), "unclosed comment") else it + 2 })
                else -> break
            }
            // The 'e' token gives the parser a fixed sentinel, so it never reads past the list.
            if (i >= s.length) return r.apply { add(Tok('e', "", pos(i))) }
            val p = pos(i)
            val c = s[i]
            val start = i
            fun word() { while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++ }
            when {
                // Words keep their case as written; keywords are matched without regard to case
                // later, by isKw.
                c.isLetter() || c == '_' -> { word(); r += Tok('i', s.substring(start, i), p) }
                // A number is digits with an optional fraction, and the dot is taken only when a
                // digit follows it: `1.5` is one token, while `1.x` is the number 1, then `.`,
                // then `x`. There is no sign or exponent here; a leading minus is handled by
                // unary.
                c.isDigit() -> {
                    while (i < s.length && s[i].isDigit()) i++
                    if (i + 1 < s.length && s[i] == '.' && s[i + 1].isDigit()) { i++; while (i < s.length && s[i].isDigit()) i++ }
                    r += Tok('n', s.substring(start, i), p)
                }
                // A doubled quote stands for one quote: in `'it''s'` the first search stops at the
                // second quote and appends "it". The next character is a quote, so one quote is
                // appended and that character then serves as the opening quote of the next piece,
                // which gives "it's".
                c == '\'' || c == '"' -> {
                    val b = StringBuilder()
                    while (true) {
                        val end = s.indexOf(c, i + 1)
                        if (end < 0) fail(p, "unclosed quote")
                        b.append(s, i + 1, end)
                        skipTo(end + 1)
                        if (i < s.length && s[i] == c) b.append(c) else break
                    }
                    // Double quotes make a quoted name ('q'), which isIdent accepts even when the
                    // text is a reserved word; single quotes make a string.
                    r += Tok(if (c == '"') 'q' else 's', b.toString(), p)
                }
                // The token text is the name without the `&`, and an `&` with no word after it
                // fails.
                c == '&' -> {
                    i++; word()
                    // If i has moved only past the `&`, no word character followed it.
                    if (i == start + 1) fail(p, "parameter name expected after '&'")
                    r += Tok('p', s.substring(start + 1, i), p)
                }
                else -> {
                    // Two-character operators are tried first so that `<=` is not split into `<`
                    // and `=`. A lone `!` or `:` is in neither set and fails. A lone `|` is
                    // allowed, and CREATE uses it to separate field types.
                    val op = listOf("<>", "<=", ">=", "!=", "||", "=>", "::").firstOrNull { s.startsWith(it, i) }
                        ?: c.toString().takeIf { c in "(),.;*+-/%=<>|" } ?: fail(p, "unexpected character '$c'")
                    i += op.length
                    r += Tok('o', op, p)
                }
            }
        }
    }

    /**
     * Holds the cursor over one token list; batch() is the entry point.
     */
    private inner class Parse(private val toks: List<Tok>) {
        private var at = 0
        var hasParameters = false
        private val t get() = toks[at]

        /**
         * Offsets past the end are clamped to the end token. Negative offsets are not clamped, so
         * peek(-1) is used only after at least one token has been consumed.
         */
        private fun peek(k: Int) = toks[minOf(at + k, toks.size - 1)]
        /**
         * The cursor never moves past the end token, so reading at the end keeps returning 'e'.
         */
        private fun next() = toks[at].also { if (at < toks.size - 1) at++ }
        private fun Tok.isKw(k: String) = kind == 'i' && text.equals(k, true)
        private fun Tok.isSym(s: String) = kind == 'o' && text == s
        private fun isKw(k: String) = t.isKw(k)
        private fun acceptKw(k: String) = isKw(k).also { if (it) next() }
        private fun acceptSym(s: String) = t.isSym(s).also { if (it) next() }
        private fun kw(k: String) { if (!acceptKw(k)) fail("$k expected") }
        private fun sym(s: String) { if (!acceptSym(s)) fail("'$s' expected") }
        /**
         * Reserved words are compared in upper case: `select` is not a name, but `"select"` is.
         */
        private fun isIdent() = t.kind == 'q' || t.kind == 'i' && t.text.uppercase() !in RESERVED_WORDS

        /**
         * The message names what was found, for example "')' expected, found 'FROM'".
         */
        private fun fail(message: String): Nothing =
            fail(t.pos, "$message, found " + if (t.kind == 'e') "the end of the text" else "'${t.text}'")

        /**
         * Assumes every node built here extends QueryNodeBase.
         */
        private fun <T : IQueryNode> T.at(p: TextPosition): T = also { (it as QueryNodeBase).position = p }

        /**
         * Reads at least one item and then one more after each comma, so a trailing comma fails
         * because an item must follow it.
         */
        private inline fun <T> list(item: () -> T): MutableList<T> {
            val r = mutableListOf(item())
            while (acceptSym(",")) r += item()
            return r
        }

        private inline fun <T> parens(item: () -> T): MutableList<T> { sym("("); return list(item).also { sym(")") } }

        private fun ident(): String = if (isIdent()) next().text else fail("name expected")

        private fun nsAndName(): Pair<String, String> {
            val first = ident()
            return if (acceptSym("::")) first to ident() else "" to first
        }

        private fun shortName() = nsAndName().let { ShortName(it.first, it.second) }

        private fun longName(): LongName {
            val (ns, first) = nsAndName()
            val b = StringBuilder(first)
            // A dot joins name parts only when the token after it is not an operator: `a.b.c` is
            // one name, while `t.*` stops before the dot. In expressions, a dotted plain name is
            // therefore read whole here, and postfix applies attribute access only after calls,
            // parentheses and other primaries.
            while (t.isSym(".") && peek(1).kind != 'o') { next(); b.append('.').append(ident()) }
            return LongName(ns, b.toString())
        }

        /**
         * Accepts only number tokens without a dot, so `10.5` fails.
         */
        private fun int(): Int = if (t.kind == 'n' && '.' !in t.text) next().text.toInt() else fail("integer expected")

        fun batch(): Batch {
            val p = t.pos
            val list = ArrayList<IStatement>()
            // Stray semicolons are skipped. A statement needs a `;` after it unless it is the last
            // one in the text.
            while (t.kind != 'e') if (!acceptSym(";")) {
                list += statement()
                if (t.kind != 'e') sym(";")
            }
            return Batch(list).at(p)
        }

        private fun statement(): IStatement {
            val p = t.pos
            return when {
                isKw("SELECT") -> select()
                acceptKw("INSERT") -> insert()
                acceptKw("UPDATE") -> {
                    val target = target()
                    kw("SET")
                    UpdateStatement(target, list { setItem() }, from(), where())
                }
                acceptKw("DELETE") -> { kw("FROM"); DeleteStatement(target(), from(), where()) }
                acceptKw("CREATE") -> create()
                // TEMP and TABLE are both optional, so `DROP T` and `DROP TEMP TABLE T` produce
                // the same node.
                acceptKw("DROP") -> { acceptKw("TEMP"); acceptKw("TABLE"); DropStatement(tableName()) }
                acceptKw("TRUNCATE") -> { acceptKw("TEMP"); acceptKw("TABLE"); TruncateStatement(tableName()) }
                else -> fail("statement expected")
            }.at(p)
        }

        private fun select(): SelectStatement {
            val p = t.pos
            val parts = mutableListOf(unionPart())
            // Starts with null for the first part so that unionTypes stays the same length as
            // parts. UNION without ALL means DISTINCT.
            val unionTypes = mutableListOf<UnionType?>(null)
            while (acceptKw("UNION")) {
                unionTypes += if (acceptKw("ALL")) UnionType.ALL else UnionType.DISTINCT
                parts += unionPart()
            }
            // ORDER BY, INDEX BY, OFFSET and FETCH apply to the whole union and are accepted only
            // in this order.
            val orderBy = if (acceptKw("ORDER")) { kw("BY"); list { orderItem() } } else emptyList()
            val indexBy = if (acceptKw("INDEX")) { kw("BY"); list { expr() } } else emptyList()
            val offset = if (acceptKw("OFFSET")) expr() else null
            val fetch = if (acceptKw("FETCH")) expr() else null
            return SelectStatement(parts, unionTypes, orderBy, indexBy, offset, fetch).at(p)
        }

        private fun unionPart(): UnionPart {
            val p = t.pos
            kw("SELECT")
            val distinct = acceptKw("DISTINCT")
            // TOP reads a postfix expression rather than a full one, so in `TOP 5 -a` the count is
            // 5 and `-a` is the first item, not `5 - a`.
            val top = if (acceptKw("TOP")) postfix() else null
            val items = list { selectItem() }
            val into = if (acceptKw("INTO")) longName() else null
            val from = from()
            val where = where()
            val groupBy = if (acceptKw("GROUP")) { kw("BY"); list { expr() } } else emptyList()
            val having = if (acceptKw("HAVING")) expr() else null
            // FOR must be followed by UPDATE and a list of names.
            val forUpdate = if (acceptKw("FOR")) { kw("UPDATE"); list { longName() } } else emptyList()
            return UnionPart(items, from, where, groupBy, having, distinct, top, into, forUpdate).at(p)
        }

        private fun from() = if (acceptKw("FROM")) list { fromItem() } else emptyList()

        private fun where() = if (acceptKw("WHERE")) expr() else null

        private fun selectItem(): ISelectListItem {
            val p = t.pos
            if (acceptSym("*")) return AsteriskSelectListItem().at(p)
            // `t.*` is recognised by looking two tokens ahead, because expr would read `t`, take
            // the dot as attribute access and then fail on `*`.
            if (isIdent() && peek(1).isSym(".") && peek(2).isSym("*")) {
                val alias = ShortName.unqualified(next().text)
                next(); next()
                return AsteriskSelectListItem(alias).at(p)
            }
            val e = expr()
            // An alias may be written with or without AS; a reserved word after the expression is
            // not taken as an alias.
            return ExpressionSelectListItem(e, if (acceptKw("AS") || isIdent()) shortName() else null).at(p)
        }

        private fun orderItem(): ExpressionWithDirection {
            val p = t.pos
            var e = expr()
            val v = (e as? ConstantExpression)?.value
            // An integer constant in ORDER BY is a column number, so `ORDER BY 2` sorts by the
            // second column. `2.0` has scale 1 and stays a constant.
            if (v is BigDecimal && v.scale() <= 0) e = ColumnNumberExpression(v.toInt()).at(p)
            // ASC is the default and may be written or left out.
            val dir = if (acceptKw("DESC")) OrderDirection.DESC else OrderDirection.ASC.also { acceptKw("ASC") }
            return ExpressionWithDirection(e, dir).at(p)
        }

        private fun fromItem(): IFromListItem {
            var left = fromPrimary()
            while (true) {
                val p = t.pos
                // The join type is matched against the names of the JoinType entries, a bare JOIN
                // means INNER, and anything else ends the chain. Joins nest to the left: in `a
                // JOIN b ON x JOIN c ON y`, the join of a and b becomes the left side of the join
                // with c.
                val type = JoinType.entries.firstOrNull { acceptKw(it.name) }
                    ?: if (isKw("JOIN")) JoinType.INNER else return left
                acceptKw("OUTER")
                kw("JOIN")
                val right = fromPrimary()
                kw("ON")
                left = JoinFromListItem(type, left, right, expr()).at(p)
            }
        }

        private fun fromPrimary(): IFromListItem {
            val p = t.pos
            if (acceptSym("(")) {
                // A parenthesis that does not start a SELECT wraps a nested join chain. A subquery
                // must have an alias, and AS before it is optional.
                if (!isKw("SELECT")) return fromItem().also { sym(")") }
                val s = select()
                sym(")")
                acceptKw("AS")
                return SubQueryFromListItem(s, shortName()).at(p)
            }
            // A `&name` source keeps the `&` in its table name, and its default alias is the bare
            // name. Unlike a parameter in an expression, it does not set hasParameters.
            if (t.kind == 'p') next().text.let { return NamedFromListItem(LongName.unqualified("&$it"), alias(LongName.unqualified(it))).at(p) }
            val name = longName()
            val params = if (t.isSym("(")) parens {
                val pp = t.pos
                // An argument written `name => value` is named; any other argument is positional
                // with a null name.
                val n = if (isIdent() && peek(1).isSym("=>")) shortName().also { next() } else null
                VirtualTableParameter(n, expr()).at(pp)
            } else emptyList()
            return NamedFromListItem(name, alias(name), params).at(p)
        }

        /**
         * Without an alias, the last dotted part of the name is used: `Catalog.Goods` gets the
         * alias `Goods`.
         */
        private fun alias(name: LongName) =
            if (acceptKw("AS") || isIdent()) shortName() else ShortName.unqualified(name.namePlain.substringAfterLast('.'))

        private fun target(): NamedFromListItem {
            val p = t.pos
            val name = longName()
            return NamedFromListItem(name, alias(name)).at(p)
        }

        private fun tableName(): DataNode<LongName> = t.pos.let { DataNode(longName()).at(it) }

        private fun insert(): IStatement {
            kw("INTO")
            val name = longName()
            val fields = if (t.isSym("(")) parens { shortName() } else emptyList()
            // Without VALUES, the rows come from a SELECT.
            if (!acceptKw("VALUES")) return InsertSelectStatement(name, fields, select())
            val rows = list {
                parens<IInsertValue> {
                    val p = t.pos
                    if (acceptKw("DEFAULT")) DefaultInsertValue().at(p) else ExpressionInsertValue(expr()).at(p)
                }
            }
            return InsertValuesStatement(name, fields, rows)
        }

        private fun setItem(): ISetFieldValue {
            val p = t.pos
            val fields = if (t.isSym("(")) parens { shortName() } else listOf(shortName())
            sym("=")
            return when {
                acceptKw("DEFAULT") -> SetDefaultFieldValue(fields)
                // A parenthesised field list takes a parenthesised value list, `(a, b) = (1, 2)`.
                // The two counts are not compared here, and DEFAULT applies to every listed field.
                fields.size > 1 -> SetExpressionsFieldValue(fields, parens { expr() })
                else -> SetExpressionsFieldValue(fields, listOf(expr()))
            }.at(p)
        }

        private fun create(): IStatement {
            acceptKw("TEMP")
            if (acceptKw("INDEX")) {
                kw("ON")
                return CreateIndexStatement(tableName(), parens { shortName() })
            }
            kw("TABLE")
            val name = tableName()
            return CreateTempTableStatement(name, parens {
                val p = t.pos
                val field = shortName()
                when {
                    acceptKw("IDENTITY") -> IdentityFieldDescription(field)
                    acceptKw("AS") -> ExpressionFieldDescription(field, expr())
                    else -> {
                        val typeList = mutableListOf(fieldType())
                        while (acceptSym("|")) typeList += fieldType()
                        RegularFieldDescription(field, typeList)
                    }
                }.at(p)
            })
        }

        private fun fieldType(): FieldTypeDescription {
            val p = t.pos
            return FieldTypeDescription(longName(), if (t.isSym("(")) parens { int() } else emptyList()).at(p)
        }

        /**
         * OR binds more loosely than AND, and AND more loosely than NOT.
         */
        private fun expr(): IExpression = logical(LogicalOperator.OR) { logical(LogicalOperator.AND) { not() } }

        private inline fun logical(op: LogicalOperator, operand: () -> IExpression): IExpression {
            val p = t.pos
            val first = operand()
            // A single operand is returned as it is; a chain becomes one flat node, so `a OR b OR
            // c` has three operands.
            if (!isKw(op.name)) return first
            val operands = mutableListOf(first)
            while (acceptKw(op.name)) operands += operand()
            return LogicalMultiExpression(op, operands).at(p)
        }

        private fun not(): IExpression {
            val p = t.pos
            // NOT recurses, so `NOT NOT a` gives two nested nodes.
            return if (acceptKw("NOT")) LogicalNotExpression(not()).at(p) else predicate()
        }

        private fun predicate(): IExpression {
            val p = t.pos
            val a = concat()
            // The token kind check keeps a string literal `'='` from being read as an operator.
            // Only one comparison is read per predicate.
            COMPARE[t.text]?.takeIf { t.kind == 'o' }?.let { next(); return CompareExpression(it, a, concat()).at(p) }
            if (acceptKw("IS")) {
                val not = acceptKw("NOT")
                if (acceptKw("DISTINCT")) { kw("FROM"); return IsDistinctFromExpression(a, concat(), not).at(p) }
                kw("NULL")
                return IsNullExpression(a, not).at(p)
            }
            // A NOT after the left operand applies only to BETWEEN, IN and LIKE; IS NOT is handled
            // above.
            val not = acceptKw("NOT")
            return when {
                acceptKw("BETWEEN") -> { val from = concat(); kw("AND"); BetweenExpression(a, from, concat(), not) }
                // The current token is `(`, so peek(1) looks at the token after it to tell a
                // subquery from a value list.
                acceptKw("IN") -> if (peek(1).isKw("SELECT")) {
                    InSelectExpression(a, fragment(), not)
                } else {
                    InListExpression(a, parens { expr() }, not)
                }
                acceptKw("LIKE") -> {
                    val pattern = concat()
                    // Without ESCAPE, the escape character is a backslash.
                    val escape = if (acceptKw("ESCAPE")) concat() else ConstantExpression("\\")
                    LikeExpression(a, pattern, escape, not)
                }
                not -> fail("BETWEEN, IN or LIKE expected")
                else -> return a
            }.at(p)
        }

        private fun fragment(): SelectExpressionFragment {
            sym("(")
            val p = t.pos
            return SelectExpressionFragment(select()).at(p).also { sym(")") }
        }

        private inline fun binary(ops: String, operand: () -> IExpression, make: (String, IExpression, IExpression) -> IExpression): IExpression {
            val p = t.pos
            var e = operand()
            // Operators fold to the left: `a - b - c` is `(a - b) - c`, and every node gets the
            // position of the leftmost operand.
            while (t.kind == 'o' && t.text in ops.split(' ')) e = make(next().text, e, operand()).at(p)
            return e
        }

        private fun concat(): IExpression = binary("||", { additive() }) { _, a, b -> ConcatenationExpression(a, b) }

        private fun additive(): IExpression = binary("+ -", { multiplicative() }) { op, a, b -> arithmetic(op, a, b) }

        private fun multiplicative(): IExpression = binary("* / %", { unary() }) { op, a, b -> arithmetic(op, a, b) }

        private fun arithmetic(op: String, a: IExpression, b: IExpression) =
            ArithmeticExpression(ArithmeticOperation.entries["+-*/%".indexOf(op)], a, b)

        private fun unary(): IExpression {
            val p = t.pos
            // A minus right before a number becomes a negative constant, not a sign node: `-5` is
            // the constant -5.
            if (t.isSym("-") && peek(1).kind == 'n') { next(); return ConstantExpression(BigDecimal(next().text).negate()).at(p) }
            val sign = if (acceptSym("-")) Sign.MINUS else if (acceptSym("+")) Sign.PLUS else return postfix()
            return UnarySignExpression(sign, unary()).at(p)
        }

        private fun postfix(): IExpression {
            val p = t.pos
            var e = primary()
            while (acceptSym(".")) e = AttributeExpression(e, shortName()).at(p)
            return e
        }

        private fun primary(): IExpression {
            val p = t.pos
            val tok = t
            return when {
                // BigDecimal keeps the written scale: `1.50` has scale 2.
                tok.kind == 'n' -> ConstantExpression(BigDecimal(next().text))
                tok.kind == 's' -> ConstantExpression(next().text)
                tok.kind == 'p' -> { hasParameters = true; ParameterExpression(ShortName.unqualified(next().text)) }
                // Parentheses around one expression only group it; two or more expressions make a
                // TupleExpression.
                t.isSym("(") -> parens { expr() }.let { return if (it.size == 1) it[0] else TupleExpression(it).at(p) }
                acceptKw("NULL") -> ConstantExpression(null)
                acceptKw("TRUE") -> ConstantExpression(true)
                acceptKw("FALSE") -> ConstantExpression(false)
                acceptKw("CASE") -> case()
                acceptKw("CAST") -> {
                    sym("(")
                    val e = expr()
                    kw("AS")
                    val (type, descriptor) = type()
                    sym(")")
                    CastExpression(e, type, descriptor)
                }
                acceptKw("EXISTS") -> ExistsExpression(fragment())
                // DATE, TIME or DATETIME followed by a string is a literal, parsed by the parse
                // method of the threeten LocalDate, LocalTime or LocalDateTime class.
                tok.kind == 'i' && peek(1).kind == 's' && tok.text.uppercase() in DATE_LITERALS -> {
                    next()
                    val text = next().text
                    try {
                        ConstantExpression(DATE_LITERALS.getValue(tok.text.uppercase())(text))
                    } catch (e: RuntimeException) {
                        // Both tokens have already been consumed, so peek(-1) is the string; any
                        // RuntimeException from the parse becomes a syntax error at the string's
                        // position.
                        fail(peek(-1).pos, "invalid ${tok.text} literal '$text'")
                    }
                }
                // Calls are checked before plain names, so `f(x)` is never read as a name.
                isIdent() && peek(1).isSym("(") -> call()
                isIdent() -> NameExpression(longName())
                else -> fail("expression expected")
            }.at(p)
        }

        private fun call(): IExpression {
            val tok = next()
            sym("(")
            val name = tok.text
            // Aggregates are recognised only for unquoted words, so `"Count"(x)` becomes a generic
            // function.
            val aggregate = UnaryAggregateFunction.entries.firstOrNull { tok.kind == 'i' && it.name.equals(name, true) }
            val result = when {
                // COUNT(*) has its own node; the other aggregates accept an optional DISTINCT
                // before their single argument.
                aggregate == UnaryAggregateFunction.COUNT && acceptSym("*") -> CountAllExpression()
                aggregate != null -> acceptKw("DISTINCT").let { UnaryAggregateExpression(aggregate, expr(), it) }
                // VALUE takes a dotted name, not an expression.
                tok.kind == 'i' && name.equals("VALUE", true) -> NamedValueExpression(longName())
                else -> FunctionExpression(ParsedFunctionDescription)
                    .apply { init(name, if (t.isSym(")")) emptyList() else list { expr() }) }
            }
            sym(")")
            return result
        }

        private fun case(): CaseExpression {
            // A simple CASE has a check expression before the first WHEN; a searched CASE starts
            // directly with WHEN.
            val check = if (isKw("WHEN")) null else expr()
            val alternatives = ArrayList<CaseExpression.Alternative>()
            while (isKw("WHEN")) {
                val p = next().pos
                val predicate = expr()
                kw("THEN")
                alternatives += CaseExpression.Alternative(predicate, expr()).at(p)
            }
            // At least one WHEN is required; ELSE is optional, and without it elseValue is null.
            if (alternatives.isEmpty()) fail("WHEN expected")
            val elseValue = if (acceptKw("ELSE")) expr() else null
            kw("END")
            return CaseExpression(check, alternatives, elseValue)
        }

        private fun type(): Pair<TypeMirror, TypeDescriptor?> {
            val p = t.pos
            val name = longName()
            val q = if (t.isSym("(")) parens { int() } else emptyList()
            // A primitive nature matches only an unqualified name, compared without regard to
            // case. Any other name must resolve to exactly one type in the registry for ownerName,
            // and that type has no descriptor.
            val nature = PrimitiveTypeNature.entries.firstOrNull { name.namespace.isEmpty() && it.name.equals(name.namePlain, true) }
                ?: return (types.findTypeMirror(ownerName, name).singleOrNull() ?: fail(p, "unknown type $name")) to null
            val q1 = q.getOrElse(1) { 0 }
            val max = when (nature) {
                PrimitiveTypeNature.Decimal -> 2
                PrimitiveTypeNature.String, PrimitiveTypeNature.Binary -> 1
                else -> 0
            }
            // Decimal takes up to two qualifiers, String and Binary up to one, and other types
            // none. The second qualifier may not exceed the first, so `Decimal(10, 12)` fails.
            if (q.size > max || q1 > (q.firstOrNull() ?: 0)) fail(p, "wrong qualifiers of type $name")
            // With no qualifier, the length is unlimited.
            val length = if (q.isEmpty()) Length.Unlimited else Length.Limited(q[0])
            val descriptor = when (nature) {
                PrimitiveTypeNature.String -> StringTypeDescriptor(length, false)
                PrimitiveTypeNature.Binary -> BinaryTypeDescriptor(length, false)
                // The first argument is q[0] - q1: `Decimal(10, 2)` gives 8 and 2, and
                // `Decimal(10)` gives 10 and 0. Decimal with no qualifiers gets no descriptor.
                PrimitiveTypeNature.Decimal -> if (q.isEmpty()) null else DecimalTypeDescriptor(q[0] - q1, q1)
                else -> null
            }
            return types.typeMap[nature] to descriptor
        }
    }

    private companion object {
        /**
         * Keys are operator token texts, and both `<>` and `!=` mean not equal.
         */
        val COMPARE = mapOf(
            "=" to CompareOperator.EQ, "<>" to CompareOperator.NOT_EQ, "!=" to CompareOperator.NOT_EQ,
            "<" to CompareOperator.LESS, "<=" to CompareOperator.LESS_OR_EQ,
            ">" to CompareOperator.GREATER, ">=" to CompareOperator.GREATER_OR_EQ,
        )
        /**
         * Keys are upper case because the literal word is upper-cased before lookup.
         */
        val DATE_LITERALS: Map<String, (String) -> Any> = mapOf(
            "DATE" to { s: String -> LocalDate.parse(s) },
            "TIME" to { s: String -> LocalTime.parse(s) },
            "DATETIME" to { s: String -> LocalDateTime.parse(s) },
        )
    }
}
