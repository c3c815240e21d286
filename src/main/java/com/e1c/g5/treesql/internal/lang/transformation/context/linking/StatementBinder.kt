/*
 * Resolves the names in a parsed statement against the context's views, then rewrites string `+`
 * and LIKE patterns; `transform` runs these two passes in that order. Binding walks the tree with
 * a chain of `Scope`s, from the FROM sources of the current query part out to enclosing queries.
 * Along the way it expands asterisks, gives every result column a unique alias, swaps parsed
 * function calls for registry functions and replaces references to expression fields with those
 * fields' expressions. The field that each remaining field reference reads is recorded in
 * `context.bindings`. The same class builds temp table views from SELECT ... INTO and CREATE TEMP
 * TABLE statements.
 */
package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IIdentityField
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.types.base.PrimitiveG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.functionMessages
import com.e1c.g5.treesql.lang.functions.RoundFunctionExpression
import com.e1c.g5.treesql.lang.functions.TruncFunctionExpression
import com.e1c.g5.treesql.parser.ParsedFunctionDescription
import java.math.BigDecimal
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternSource
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.transformation.LikePatternParser
import com.e1c.g5.treesql.internal.lang.transformation.parseLikePattern
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.IStatementTransformer
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.internal.lang.transformation.replaceWith
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.createValidationException

/** A FROM list item bound to its view ([view] is `null` for a subquery) and its fields. */
class BoundSource(val alias: ShortName, val view: INamedView?, val fields: List<IField>) {
    /** The field named [name], if any. */
    fun findField(name: ShortName): IField? =
        fields.firstOrNull { it.name == name } ?: fields.firstOrNull { sameName(it.name, name) || sameName(it.nameRu, name) }
}

/** A field reference bound to its source. */
class BoundField(val source: BoundSource, val field: IField)

/** A column of a subquery in a FROM list; its DB [columns] (per slot, the column of each essence) are set by slicing. */
class SubQueryField(override val name: ShortName, val mirrorDomain: TypeMirrorDomain) : IField {
    override val nameRu: ShortName get() = name
    /**
     * Always empty; the column's type is carried by `mirrorDomain` instead.
     */
    override val typeDomain: TypeDomain get() = TypeDomain(emptySet())
    /**
     * Stays empty until slicing assigns the columns.
     */
    var columns: List<Map<IDbFieldEssence, String>> = emptyList()
}

/** Whether two names are the same, ignoring the case. */
fun sameName(a: ShortName, b: ShortName?): Boolean =
    b != null && a.namespace == b.namespace && a.namePlain.equals(b.namePlain, true)

/**
 * Binds the names of a statement to the views of the context: expands asterisks, names the result columns and
 * records the field each field reference reads in [TreeSqlDomainFacility.Context.bindings].
 */
class StatementBinder(private val context: TreeSqlDomainFacility.Context) : IStatementTransformer, ITableLinker {
    // One query level: the sources visible there, plus the enclosing level that `bindField` falls
    // back to when a name is not found here.
    private class Scope(val sources: List<BoundSource>, val outer: Scope?)

    private val facility get() = context.facility

    override fun transform(statement: IStatement) {
        // Binding runs first, so the types that `rewrite` asks for are computed over bound field
        // references and bound functions.
        bind(statement)
        rewrite(statement)
    }

    /** Turns `+` of strings into concatenation and splits the patterns of LIKE into fragments. */
    private fun rewrite(statement: IStatement) {
        // Iterates a snapshot of the nodes, in reverse `nodeSequence` order, because `replaceWith`
        // changes the tree. An addition becomes a concatenation if either operand's type domain
        // contains a string type at all; for example, `Name + 1` becomes a concatenation.
        for (node in statement.nodeSequence().toList().asReversed()) when (node) {
            is ArithmeticExpression -> if (node.operation == ArithmeticOperation.ADDITION && listOf(node.first, node.second).any { e ->
                    context.typeCalculator.getExpressionType(context.mainTypeSystemContext, e).types.any { (it as? PrimitiveTypeMirror)?.nature == PrimitiveTypeNature.String }
                }) node.replaceWith(ConcatenationExpression(node.first.withoutParent(), node.second.withoutParent()))
            is LikeExpression -> if (node.patternFragments == null) {
                // The escape character is taken only from a string constant, and only its first
                // character is used.
                val escape = ((node.escape as? ConstantExpression)?.value as? String)?.firstOrNull()
                // A constant string pattern is parsed now. A parameter pattern is registered as a
                // derivative parameter that parses the parameter's value later, using the same
                // escape character. Any other pattern, or a non-string constant, leaves the
                // fragments `null`. The `patternFragments == null` guard stops a second pass from
                // redoing this work.
                node.patternFragments = when (val pattern = node.pattern) {
                    is ConstantExpression -> (pattern.value as? String)?.let { LikePatternSource.Inline(parseLikePattern(it, escape)) }
                    is ParameterExpression -> LikePatternSource.DerivativeParameter(context.derivativeParameters.registerParameter(
                        SingleValueTransformingDerivativeParameter(ParameterExpression(pattern.name, outer = true), LikePatternParser(escape))
                    ))
                    else -> null
                }
            }
        }
    }

    private fun bind(statement: IStatement) {
        // Bindings left over from an earlier statement are dropped, so that each transform starts
        // with an empty map.
        context.bindings.clear()
        when (statement) {
            is SelectStatement -> bindSelect(statement, null)
            is InsertValuesStatement -> {
                val view = findView(statement.table, statement)
                // Checks each target column against the table's view; a column the view lacks
                // raises a validation error.
                statement.fields.forEach { field(view, it, statement) }
                // Children are bound with no scope, so a field reference among the values finds
                // nothing and raises `field_not_found`.
                statement.childNodes.forEach { bind(it, null) }
            }
            is InsertSelectStatement -> {
                val view = findView(statement.table, statement)
                statement.fields.forEach { field(view, it, statement) }
                bindSelect(statement.select, null)
            }
            is IDmlWithFromStatement -> {
                // The target comes first in the scope, so `sources[0]` is the target's own source.
                val scope = Scope(sources(statement.target, null) + statement.fromList.flatMap { sources(it, null) }, null)
                if (statement is UpdateStatement) {
                    // The `!!` requires the UPDATE target to be a named view, not a subquery.
                    val view = scope.sources[0].view!!
                    statement.set.forEach { item -> item.fields.forEach { field(view, it, item) } }
                }
                statement.childNodes.forEach { bind(it, scope) }
            }
        }
    }

    /** The view named [name]; a validation error at [node] when there is none. */
    fun findView(name: LongName, node: IQueryNode): INamedView =
        facility.viewProvider.findView(facility.ownerContext?.ownerName, name).firstOrNull()
            ?: throw createValidationException(node, messages.view_not_found(name))

    // Wraps the view in a throwaway `BoundSource` only to reuse its lookup: an exact match first,
    // then a case-insensitive match on `name` or `nameRu`.
    private fun field(view: INamedView, name: ShortName, node: IQueryNode): IField =
        BoundSource(name, view, view.fields).findField(name)
            ?: throw createValidationException(node, messages.field_not_found("${view.name}.$name"))

    private fun bindSelect(select: SelectStatement, outer: Scope?) {
        var first: Scope? = null
        // Each union part gets its own scope over the enclosing one; the first part's scope is
        // kept for ORDER BY.
        for (part in select.unionParts) {
            val scope = Scope(part.fromList.flatMap { sources(it, outer) }, outer)
            if (first == null) first = scope
            // Loops over a copy, because each asterisk is removed and its expansion is inserted at
            // the same index. `T.*` expands to the fields of the sources whose alias matches; a
            // bare `*` expands to the fields of every source, in FROM order.
            for (item in part.selectList.toList()) {
                if (item !is AsteriskSelectListItem) continue
                val index = part.selectList.indexOf(item)
                part.selectList.removeAt(index)
                val expanded = scope.sources.filter { item.sourceAlias == null || sameName(it.alias, item.sourceAlias) }
                    .flatMap { src -> src.fields.map { ExpressionSelectListItem(FieldExpression(src.alias, it.name), it.name) } }
                part.selectList.addAll(index, expanded)
            }
            // FROM items are skipped here because `sources` has already bound their subqueries.
            // Join conditions are bound next, against the scope of the whole part.
            part.childNodes.forEach { if (it !is IFromListItem) bind(it, scope) }
            part.fromList.forEach { bindJoins(it, scope) }
            val names = HashSet<String>()
            // Runs after binding, so a select item that was a bare name is already a
            // `FieldExpression`, and an expanded expression field already has an alias. The cast
            // assumes that every item is an expression item once asterisks are expanded.
            part.selectList.forEachIndexed { i, item ->
                item as ExpressionSelectListItem
                // The alias is the explicit alias if there is one, otherwise the name of the field
                // read, otherwise `Column<n>`, numbered from 1.
                val base = item.alias ?: (item.expression as? FieldExpression)?.field ?: ShortName.unqualified("Column${i + 1}")
                var alias = base
                var n = 1
                // Name collisions are checked without regard to case, and each repeat gets a
                // numeric suffix: three columns named `Code` become `Code`, `Code1` and `Code2`.
                while (!names.add(alias.fullName.lowercase())) alias = ShortName(base.namespace, base.namePlain + n++)
                item.alias = alias
            }
        }
        // The first union part's aliases name the query's result columns.
        val aliases = select.unionParts[0].selectList.map { (it as ExpressionSelectListItem).alias!! }
        for (item in select.orderBy) {
            val e = item.expression.let { if (it is NameExpression) toField(it) else it }
            val alias = aliases.firstOrNull { e is FieldExpression && e.tableAlias == null && sameName(it, e.field) }
            // An unqualified ORDER BY name that matches a result alias becomes a
            // `ColumnAliasExpression` if the query is a union, or if the name cannot be bound in
            // the first part's scope. In `SELECT a AS x FROM T ORDER BY x`, `x` is not a field of
            // `T`, so it becomes the alias. If a source field has the same name as an alias, the
            // source field wins for a single-part query.
            if (alias != null && (select.unionParts.size > 1 || runCatching { bind(e, first) }.isFailure)) {
                e.replaceWith(ColumnAliasExpression(alias))
            } else bind(e, first)
        }
        // OFFSET and FETCH are bound in the enclosing scope, not against this query's sources.
        listOfNotNull(select.offset, select.fetch).forEach { bind(it, outer) }
    }

    // Recurses into both sides, so the condition of every nested join is bound against the full
    // scope of the query part.
    private fun bindJoins(item: IFromListItem, scope: Scope) {
        if (item !is JoinFromListItem) return
        bindJoins(item.left, scope)
        bindJoins(item.right, scope)
        bind(item.condition, scope)
    }

    private fun sources(item: IFromListItem, outer: Scope?): List<BoundSource> = when (item) {
        is NamedFromListItem -> {
            val view = findView(item.name, item)
            // Replaces the written name with the view's own name.
            item.name = view.name
            listOf(BoundSource(item.alias, view, view.fields))
        }
        is SubQueryFromListItem -> {
            // A FROM subquery sees only the enclosing scope, not the sibling sources around it.
            bindSelect(item.subQuery, outer)
            // The subquery's columns are its first union part's aliases, and their types are
            // computed over the bound subquery.
            val fields = item.subQuery.unionParts[0].selectList.mapIndexed { i, it ->
                val type = getSelectItemTypeDomain(context.mainTypeSystemContext, context.typeCalculator, item.subQuery, i)
                SubQueryField((it as ExpressionSelectListItem).alias!!, type)
            }
            // The source is recorded in `context.subQuerySources` under its FROM item.
            listOf(BoundSource(item.alias, null, fields)).also { context.subQuerySources[item] = it[0] }
        }
        is JoinFromListItem -> sources(item.left, outer) + sources(item.right, outer)
        else -> error("Unknown FROM list item ${item.javaClass.simpleName}")
    }

    private fun bind(node: IQueryNode, scope: Scope?) {
        when (node) {
            is SelectStatement -> bindSelect(node, scope)
            is FieldExpression -> bindField(node, scope)
            is NameExpression -> bindField(toField(node), scope)
            is FunctionExpression -> bindFunction(node).childNodes.toList().forEach { bind(it, scope) }
            else -> node.childNodes.toList().forEach { bind(it, scope) }
        }
    }

    /** Puts the node of the function that the parsed call [node] names, with its arguments, in its place. */
    private fun bindFunction(node: FunctionExpression): FunctionExpression {
        // Only calls that still carry the parser's description are resolved; a call that is
        // already bound is returned unchanged.
        if (node.description !== ParsedFunctionDescription) return node
        val bound = facility.functionRegistry.findFunction(node.name)?.createBlank() as SpecificFunctionExpressionBase?
            ?: throw createValidationException(node, functionMessages.function_not_found(node.name))
        val function = bound.definition
        val names = function.signature.parameters
        val count = node.parameters.size
        // A signature with no parameter names accepts any count except zero, and its error message
        // shows `...`. Otherwise the count must equal the number of names exactly.
        if (if (names.isEmpty()) count == 0 else count != names.size) {
            throw createValidationException(node, functionMessages.wrong_argument_count(function.name, names.joinToString().ifEmpty { "..." }, count))
        }
        // Arguments are detached from the parsed node before they are handed to the bound
        // function.
        val arguments = node.parameters.toList().map { it.withoutParent() as IExpression }.toMutableList()
        // The second argument of ROUND or TRUNC must be an integer constant, optionally negated,
        // and it is folded into a single constant: `-2` becomes the constant `-2`. `2.00` passes
        // the check, because it strips to `2`, whose scale is 0, while `2.5` is rejected.
        if (bound is RoundFunctionExpression || bound is TruncFunctionExpression) arguments[1] = arguments[1].let { e ->
            val sign = (e as? UnarySignExpression)?.takeIf { it.sign == Sign.MINUS }
            val value = ((sign?.operand ?: e) as? ConstantExpression)?.value as? BigDecimal
            if (value == null || value.stripTrailingZeros().scale() > 0) {
                throw createValidationException(e, functionMessages.integer_argument_expected(function.name, names[1]))
            }
            ConstantExpression.number(if (sign != null) value.negate() else value)
        }
        bound.init(function.name, arguments)
        bound.position = node.position
        // The bound function takes the parsed node's position and its place in the tree.
        node.replaceWith(bound)
        return bound
    }

    /** Puts the field reference that the dotted [node] (`alias.field` or `field`) names in its place. */
    private fun toField(node: NameExpression): FieldExpression {
        // Splits on dots: `T.Code` gives alias `T`, keeping the original namespace, and an
        // unqualified field `Code`. `Code` gives a field with no alias, and anything with three or
        // more parts is rejected.
        val parts = node.name.namePlain.split('.')
        if (parts.size > 2) throw createValidationException(node, messages.field_not_found(node.name.fullName))
        val field = FieldExpression(parts.getOrNull(parts.size - 2)?.let { ShortName(node.name.namespace, it) }, ShortName.unqualified(parts.last()))
        field.position = node.position
        node.replaceWith(field)
        return field
    }

    private fun bindField(node: FieldExpression, scope: Scope?) {
        var s = scope
        // Scopes are searched from the inner one outward, and the first level with a match wins,
        // so inner sources hide outer ones.
        while (s != null) {
            val found = s.sources.filter { node.tableAlias == null || sameName(it.alias, node.tableAlias) }
                .mapNotNull { src -> src.findField(node.field)?.let { BoundField(src, it) } }
            // Two matches at the same level, such as `Code` in two joined tables, are an error.
            if (found.size > 1) throw createValidationException(node, messages.ambiguous_field(node.field.fullName))
            // A match on an expression field is replaced by that field's expression; any other
            // field is recorded in the bindings.
            if (found.size == 1) return (found[0].field as? ExpressionField)?.let { expand(node, found[0].source.alias, it.expression, s) }
                ?: run { context.bindings[node] = found[0] }
            s = s.outer
        }
        // The error names the field as written, with its alias if one was given.
        val name = node.tableAlias?.let { "$it.${node.field}" } ?: node.field.fullName
        throw createValidationException(node, messages.field_not_found(name))
    }

    override fun getTempTableView(typeSystemContext: ITypeSystemContext, statement: SelectStatement): ITempTableView =
        TempTableView(statement.unionParts[0].externalName!!, statement.unionParts[0].selectList.indices.map { i ->
            val name = (statement.unionParts[0].selectList[i] as ExpressionSelectListItem).alias!!
            // The view is named after the INTO name of the first union part, and its fields are
            // the result aliases with their host types, so the statement must already be bound.
            FieldData(name, name, context.typeCalculator.hostDomain(getSelectItemTypeDomain(typeSystemContext, context.typeCalculator, statement, i)))
        })

    /** Puts the expression of the expression field that [node] reads in its place, its fields read from [alias]. */
    private fun expand(node: FieldExpression, alias: ShortName, expression: IExpression, scope: Scope) {
        (node.parent as? ExpressionSelectListItem)?.let { if (it.alias == null) it.alias = node.field }
        var e: IQueryNode = expression.deepCopy()
        node.replaceWith(e)
        for (n in e.nodeSequence().toList()) {
            // Each unqualified reference inside the copied expression is qualified with the alias
            // the expression field was read through. If the root itself is replaced, `e` follows
            // it. For example, `X.Total`, where `Total = Price * Qty`, becomes `X.Price * X.Qty`.
            val f = (if (n is NameExpression) toField(n) else n as? FieldExpression)?.takeIf { it.tableAlias == null } ?: continue
            val q = FieldExpression(alias, f.field).also { it.position = node.position }
            f.replaceWith(q)
            if (n === e) e = q
        }
        // Binding the result expands any nested expression fields as well.
        bind(e, scope)
    }

    override fun getTempTableView(
        typeSystemContext: ITypeSystemContext,
        statement: CreateTempTableStatement,
        withIndexes: Boolean
    ): ITempTableView = TempTableView(statement.tempTableName.value).also { view ->
        statement.fields.forEach { description -> view.fields += when (description) {
            is IdentityFieldDescription -> IdentityField(description.name)
            is ExpressionFieldDescription -> {
                // The holder gives the copy a parent, so that `bind` can replace its root. The
                // expression is bound as if it read a table `T` holding only the fields declared
                // before it.
                val holder = ExpressionSelectListItem(description.expression.deepCopy(), null)
                bind(holder, Scope(listOf(BoundSource(ShortName.unqualified("T"), view, view.fields.toList())), null))
                val type = context.typeCalculator.getExpressionType(typeSystemContext, holder.expression)
                // The field keeps the original expression; the bound copy is used only to compute
                // the type.
                ExpressionField(description.name, context.typeCalculator.hostDomain(type), description.expression)
            }
            else -> regularField(description as RegularFieldDescription).toField(view)
        } }
    }

    private fun regularField(description: RegularFieldDescription): FieldData {
        val types = description.types.map { facility.typeMirrorRegistry.getTypeMirror(it.typeName) to it.qualifiers }
        // A string type takes an optional length, limited or unlimited. A decimal type takes
        // precision and scale, and the descriptor is given the integer digits and the scale: `(10,
        // 2)` gives `create(8, 2)`. A decimal with no qualifiers gets no descriptor.
        val domain = TypeMirrorDomain(types.map { it.first }, types.mapNotNull { (type, q) ->
            when ((type as? PrimitiveTypeMirror)?.nature) {
                PrimitiveTypeNature.String -> StringTypeDescriptor.create(q.firstOrNull()?.let { Length.Limited(it) } ?: Length.Unlimited, false)
                PrimitiveTypeNature.Decimal -> q.firstOrNull()?.let { DecimalTypeDescriptor.create(it - q.getOrElse(1) { 0 }, q.getOrElse(1) { 0 }) }
                else -> null
            }?.let { type to it }
        }.toMap())
        return FieldData(description.name, description.name, context.typeCalculator.hostDomain(domain, NullG5Type))
    }

    private class TempTableView(override val name: LongName, fields: List<FieldData> = emptyList()) : ITempTableView {
        /**
         * Mutable, so that `getTempTableView` for CREATE TEMP TABLE can append fields one at a
         * time.
         */
        override val fields: MutableList<IField> = fields.mapTo(ArrayList()) { it.toField(this) }
    }

    /** A temp table field that the DBMS numbers. */
    private class IdentityField(override val name: ShortName) : IIdentityField {
        override val nameRu get() = name
        /**
         * Always typed as a decimal, with no default value.
         */
        override val typeDomain get() = TypeDomain(setOf(PrimitiveG5Type.Decimal))
        override val defaultValue: DefaultFieldValue? get() = null
    }

    /** A temp table field that [expression] over the other fields of its table computes when read. */
    private class ExpressionField(override val name: ShortName, override val typeDomain: TypeDomain, val expression: IExpression) : IExpressionField {
        override val nameRu get() = name
        /**
         * The text is generated from the expression again on every read.
         */
        override val expressionText get() = QueryStringBuilder().also { TextGenerator(it).generate(expression) }.toString()
    }
}
