/*
 * Rewrites the expressions of a bound statement so that each domain value becomes the DB columns
 * it is stored in. slice dispatches on the statement kind. For SELECT, sliceSelect expands every
 * result column into one column per slot and essence, and the resulting outputs become
 * columnMappings. INSERT and UPDATE expand each target field into its mapped columns through
 * targetColumns, and fit or fill supply each value. Expressions are sliced recursively by slices,
 * which replaces child nodes in place. Parameters are renamed p1, p2 and so on with one counter
 * per instance, and each is recorded in context.slicedParameters.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INoSqlView
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.BoundSource
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.SubQueryField
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.sameName
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.mainType
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.unionTypeDomains
import com.e1c.g5.treesql.internal.lang.transformation.replaceWith
import com.e1c.g5.treesql.lang.TreeSqlDbFacility
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn

/** One DB-level part of a value: the slot and essence it holds (`null`: unknown, for NULL) and its expression. */
private typealias Slice = Pair<SlotEssence?, IExpression>

/**
 * Cuts the expressions of a bound statement into the DB columns of their values: field references become
 * [DbFieldExpression]s, parameters become sliced parameters registered in the context, and every result column
 * becomes one column per slot and essence.
 */
class ExpressionSlicerFactory(val context: TreeSqlDbFacility.Context) : IExpressionSlicerFactory {
    // A result column of a sliced SELECT: its alias, the slot and essence of each DB column it
    // became, in select-list order, and its type united over all UNION parts.
    private class Output(val alias: ShortName, val keys: List<SlotEssence?>, val type: TypeMirrorDomain) {
        /**
         * One column keeps the alias; otherwise the slot and essence are appended, so alias Ref
         * with slot 1 and essence X becomes "Ref_1_X".
         */
        fun columnName(key: SlotEssence?): String =
            if (keys.size == 1) alias.fullName else "${alias.fullName}_${key?.slot}_${key?.essence}"
    }

    // Both getters read the context on every use instead of caching it.
    private val domain get() = context.domainContext
    private val typesMapping get() = context.facility.typesMapping
    // Incremented before use, so the first sliced parameter is p1; the count carries over every
    // slice call on this instance.
    private var parameterCount = 0

    // Only slicing a SelectStatement assigns this; other statements leave the previous value in
    // place.
    override var columnMappings: List<ColumnMapping> = emptyList()
        private set

    override fun slice(statement: IStatement): IStatement = when (statement) {
        is SelectStatement -> statement.also { st ->
            var index = 0
            // Keys are grouped by slot, and a null key counts as slot 0.
            columnMappings = sliceSelect(st).map { output ->
                val slots = output.keys.groupBy { it?.slot ?: 0 }
                // index runs across all outputs in select-list order, so each DbColumn is the
                // position sliceSelect gave that key. A null key uses up a position but adds no
                // entry. For example, outputs A with keys (0,E1),(1,E2) and B with [null] give A
                // [{E1:0},{E2:1}] and B [{}].
                ColumnMapping(output.type.typeSet, (0..(slots.keys.maxOrNull() ?: 0)).map { slot ->
                    slots[slot].orEmpty().mapNotNull { key -> index++; key?.let { it.essence to DbColumn(index - 1) } }.toMap()
                })
            }
        }
        is InsertValuesStatement -> {
            // Each target is a triple: the field's index, its slot and essence, and its DB column,
            // listed field by field.
            val targets = targetColumns(statement.table, statement.fields)
            // Produces a new statement with one field per DB column; each row value expands to one
            // value per column of its field.
            InsertValuesStatement(statement.table, targets.map { ShortName.unqualified(it.third) }, statement.rows.map { row ->
                row.flatMapIndexed { i, value ->
                    val slices = (value as? ExpressionInsertValue)?.let { type(it.expression) to slices(it.expression) }
                    // A DEFAULT value stays DEFAULT in every column its field maps to.
                    targets.filter { it.first == i }.map { (_, key, _) ->
                        slices?.let { ExpressionInsertValue(fit(it, key)) } ?: DefaultInsertValue()
                    }
                }
            })
        }
        is InsertSelectStatement -> statement.also { st ->
            val targets = targetColumns(st.table, st.fields)
            // After this, each part's select list holds one item per output key, in output order.
            val outputs = sliceSelect(st.select)
            for (part in st.select.unionParts) {
                var start = 0
                // Cuts each flat select list back into per-output groups by key count; the groups
                // are copied so clearing the list keeps them.
                val items = outputs.map { o -> part.selectList.subList(start, start + o.keys.size).toList().also { start += o.keys.size } }
                part.selectList.clear()
                targets.forEach { (i, key, column) ->
                    val o = outputs[i]
                    // Uses the item of the matching key. An output with the single key null (an
                    // untyped value such as NULL) serves every column. Otherwise fill builds the
                    // value from the output's type.
                    val item = items[i].getOrNull(o.keys.indexOf(key)) ?: items[i].singleOrNull()?.takeIf { o.keys == listOf(null) }
                    part.selectList.add(item?.withoutParent() ?: ExpressionSelectListItem(
                        fill(key, o.type, items[i].map { null to (it as ExpressionSelectListItem).expression }), ShortName.unqualified(column)))
                }
            }
            // The field list becomes the DB column names, in the same order the select lists were
            // rebuilt.
            st.fields.clear()
            st.fields.addAll(targets.map { ShortName.unqualified(it.third) })
        }
        is IDmlWithFromStatement -> statement.also { st ->
            st.fromList.forEach(::sliceFrom)
            // A WHERE condition must reduce to one column; sliceNode throws otherwise.
            st.where?.let(::sliceNode)
            if (st is UpdateStatement) {
                // All new SET items are collected before the list is replaced, because the loop
                // still reads the old items.
                val items = st.set.toList().flatMap { item ->
                    val targets = targetColumns(st.target.name, item.fields)
                    // Expressions are paired with fields by index, so slices[i] belongs to field
                    // i.
                    if (item is SetExpressionsFieldValue) {
                        val slices = item.expressions.toList().map { type(it) to slices(it) }
                        targets.map { (i, key, column) -> SetExpressionsFieldValue(listOf(ShortName.unqualified(column)), listOf(fit(slices[i], key))) }
                    } else listOf(SetDefaultFieldValue(targets.map { ShortName.unqualified(it.third) }))
                }
                st.set.clear()
                st.set.addAll(items)
            }
        }
        else -> statement
    }

    // Registered as derivative, with the given slot index and essence as its target.
    override fun getSlicedParameterName(derivativeParameter: ParameterExpression, sliceMatchIndex: Int, dbTypeName: IDbFieldEssence): ShortName =
        newParameter(derivativeParameter.name, true, SlotEssence(sliceMatchIndex, dbTypeName))

    // A null target means the parameter's value is passed as a whole, as for untyped or list
    // parameters.
    private fun newParameter(domainName: ShortName, derivative: Boolean, target: SlotEssence?): ShortName {
        // A fresh name is built from the counter; the table maps it back to the domain parameter.
        val name = ShortName.unqualified("p${++parameterCount}")
        context.slicedParameters[name] = ValueParameterSlice(domainName, derivative, target)
        return name
    }

    /** For each field of [fields] of the view [table]: the field's index, the slot and essence, and the DB column. */
    private fun targetColumns(table: LongName, fields: List<ShortName>): List<Triple<Int, SlotEssence, String>> {
        // The view is resolved in the context of the domain statement, and its mapping is looked
        // up by the resolved name.
        val view = domain.findView(table, domain.statement)
        val mapping = context.facility.viewMappingProvider.getMapping(view.name)
        // Each field must resolve (the !! throws otherwise). Its dbFields are indexed by slot and
        // map essence to column, so a field with slots [{A:c1},{B:c2}] yields (i,(0,A),c1) and
        // (i,(1,B),c2).
        return fields.flatMapIndexed { i, name ->
            val field = BoundSource(name, view, view.fields).findField(name)!!
            mapping.getFieldMapping(field.name).dbFields.flatMapIndexed { slot, columns ->
                columns.map { (essence, column) -> Triple(i, SlotEssence(slot, essence), column) }
            }
        }
    }

    /** The slice of [typed] (a type and its slices) that fills the column [key]: the one of that key, an untyped one (NULL), or [fill]. */
    private fun fit(typed: Pair<TypeMirrorDomain, List<Slice>>, key: SlotEssence): IExpression =
        (typed.second.firstOrNull { it.first == key } ?: typed.second.singleOrNull()?.takeIf { it.first == null })
            ?.second?.withoutParent() ?: fill(key, typed.first, typed.second)

    /** The slice of [key] of a value of [type] that has no such slice: its type id (NULL for NULL), else the hollow value. */
    private fun fill(key: SlotEssence, type: TypeMirrorDomain, slices: List<Slice>): IExpression {
        // A type without a main type (for example NULL) gets NULL in every column.
        val main = mainType(type) ?: return ConstantExpression(null)
        // Only the type-id essence of slot 0 gets the type id; every other column gets its
        // essence's hollow value.
        if (!key.essence.isTypeIdPart || key.slot != 0) return ConstantExpression(key.essence.hollowValue)
        val id = ConstantExpression(context.facility.dbTypeRegistry.getDbTypeId(main).getEssenceValue(key.essence))
        // For a nullable one-column value, the result is CASE WHEN value IS NULL THEN NULL ELSE
        // id, so a NULL value keeps a NULL type id. The value is deep-copied so the slice stays
        // where it is.
        val value = slices.singleOrNull()?.second?.takeIf { type.isNullable } ?: return id
        return CaseExpression(null, listOf(CaseExpression.Alternative(IsNullExpression(value.deepCopy()), ConstantExpression(null))), id)
    }

    /** The slice of [key] of [slices] of a value of [type], detached, or [fill]. */
    private fun pick(key: SlotEssence, type: TypeMirrorDomain, slices: List<Slice>): IExpression =
        slices.firstOrNull { it.first == key }?.second?.withoutParent() ?: fill(key, type, slices)

    // Every slot and essence the types mapping assigns to the whole type set, with slots numbered
    // in order.
    private fun essences(type: TypeMirrorDomain) = typesMapping.getEssences(type.typeSet).flatMapIndexed { slot, it -> it.map { SlotEssence(slot, it) } }

    // The from list, WHERE, HAVING and TOP are sliced first, in each UNION part.
    private fun sliceSelect(select: SelectStatement): List<Output> {
        val parts = select.unionParts.map { part ->
            part.fromList.forEach(::sliceFrom)
            listOfNotNull(part.where, part.having, part.top).forEach(::sliceNode)
            // A GROUP BY expression becomes one entry per DB column.
            val groups = part.groupBy.toList().flatMap { e -> slices(e).map { it.second.withoutParent() } }
            part.groupBy.clear()
            part.groupBy.addAll(groups)
            part.selectList.map { item ->
                item as ExpressionSelectListItem
                // Each select item must be an aliased expression item.
                Triple(item.alias!!, type(item.expression), slices(item.expression))
            }
        }
        // Output i unites the types of column i in all parts and collects every key any part
        // produced for it.
        val outputs = parts[0].indices.map { i ->
            val type = unionTypeDomains(parts.map { it[i].second })
            val keys = parts.flatMap { p -> p[i].third.map { it.first } }.distinct()
            // When the parts disagree on keys and there is no single main type, every essence of
            // the united type is used, so that each part emits the same columns.
            Output(parts[0][i].first, if (keys.size > 1 && mainType(type) == null) essences(type) else keys, type)
        }
        // Every part's select list is rebuilt with one aliased item per output key, in output
        // order.
        select.unionParts.forEachIndexed { p, part ->
            part.selectList.clear()
            parts[p].forEachIndexed { i, (_, type, slices) ->
                for (key in outputs[i].keys) {
                    // A missing key is filled from the type; a null key takes the part's untyped
                    // slice, or NULL.
                    val e = key?.let { pick(it, type, slices) } ?: slices.firstOrNull { it.first == null }?.second?.withoutParent() ?: ConstantExpression(null)
                    part.selectList.add(ExpressionSelectListItem(e, ShortName.unqualified(outputs[i].columnName(key))))
                }
            }
        }
        // An ORDER BY alias or 1-based column number that names an output expands to that output's
        // column aliases; any other expression is sliced. Each keeps its direction.
        val orders = select.orderBy.toList().flatMap { item ->
            val e = item.expression
            val output = when (e) {
                is ColumnAliasExpression -> outputs.firstOrNull { sameName(it.alias, e.alias) }
                is ColumnNumberExpression -> outputs.getOrNull(e.number - 1)
                else -> null
            }
            (output?.keys?.map { ColumnAliasExpression(ShortName.unqualified(output.columnName(it))) } ?: slices(e).map { it.second.withoutParent() })
                .map { ExpressionWithDirection(it, item.direction) }
        }
        select.orderBy.clear()
        select.orderBy.addAll(orders)
        // OFFSET and FETCH must each reduce to one column.
        listOfNotNull(select.offset, select.fetch).forEach(::sliceNode)
        // The outputs are returned so callers can name the columns: column mappings, INSERT
        // targets and subquery fields.
        return outputs
    }

    private fun sliceFrom(item: IFromListItem) {
        when (item) {
            is SubQueryFromListItem -> {
                // Slicing the subquery fills each of its SubQueryFields with a map per slot, from
                // essence to output column name. Field references to the subquery then read these
                // names.
                val outputs = sliceSelect(item.subQuery)
                domain.subQuerySources.getValue(item).fields.forEachIndexed { i, field ->
                    val byslot = outputs[i].keys.filterNotNull().groupBy { it.slot }
                    (field as SubQueryField).columns = (0 until byslot.size).map { slot ->
                        byslot[slot].orEmpty().associate { it.essence to outputs[i].columnName(it) }
                    }
                }
            }
            is JoinFromListItem -> {
                // Both sides are sliced before the condition, so the fields of their subqueries
                // already have columns when the condition refers to them.
                sliceFrom(item.left)
                sliceFrom(item.right)
                sliceNode(item.condition)
            }
            else -> {}
        }
    }

    // Expressions must reduce to one column and are replaced in place; a subquery is sliced as a
    // SELECT; any other node is walked child by child.
    private fun sliceNode(node: IQueryNode) {
        when (node) {
            is SelectStatement -> sliceSelect(node)
            is IExpression -> {
                val slices = slices(node)
                val single = slices.singleOrNull()?.second
                    ?: throw createValidationException(node, messages.unsupported_expression("${node.javaClass.simpleName} of several columns"))
                if (single !== node) node.replaceWith(single)
            }
            else -> node.childNodes.forEach(::sliceNode)
        }
    }

    // Types are computed in the main type system of the domain context.
    private fun type(e: IExpression) = domain.typeCalculator.getExpressionType(domain.mainTypeSystemContext, e)

    // The slot-0 key of the essence mapped to the primitive main type, or null when there is none.
    private fun key(domain: TypeMirrorDomain): SlotEssence? =
        (mainType(domain) as? PrimitiveTypeMirror)?.let { typesMapping.findMapping(it.nature)?.essence?.forSlot(0) }

    // Returns the slices of e in column order. Where a slice differs from e, the parent still
    // holds e, and the caller replaces or copies it.
    private fun slices(e: IExpression): List<Slice> = when (e) {
        is FieldExpression -> {
            val bound = domain.bindings.getValue(e)
            // One DbFieldExpression per mapped column, flagged when the source is a NoSQL view.
            columns(bound.source, bound.field).flatMapIndexed { slot, columns ->
                columns.keys.map { SlotEssence(slot, it) to DbFieldExpression(bound.source.alias, bound.field, slot, it, bound.source.view is INoSqlView) }
            }
        }
        is ParameterExpression -> {
            val type = type(e)
            // A list parameter stays one slice under its main key. Any other parameter gets one
            // slice per essence of its type, or a single null-keyed slice when the type has no
            // essences.
            val keys = if (context.domainContext.parameters.parameterNames.contains(e.name) &&
                context.domainContext.parameters.getParameter(e.name).isList) listOf(key(type))
            else typesMapping.getEssences(type.typeSet).flatMapIndexed { slot, it -> it.map { SlotEssence(slot, it) } }
                .ifEmpty { listOf(null) }
            keys.map { it to ParameterExpression(newParameter(e.name, e.derivative, it), true, false, type) }
        }
        is CompareExpression -> {
            val types = type(e.first) to type(e.second)
            val l = slices(e.first)
            val r = slices(e.second)
            // When both sides are one column, the operands are replaced in place and the
            // comparison itself stays.
            if (l.size == 1 && r.size == 1) {
                if (l[0].second !== e.first) e.first.replaceWith(l[0].second)
                if (r[0].second !== e.second) e.second.replaceWith(r[0].second)
                listOf(key(type(e)) to e)
            } else {
                // Equal when the type ids are equal and so is the value in the columns both sides have.
                val parts = (l + r).mapNotNull { it.first }.distinct()
                    .filter { k -> k.essence.isTypeIdPart && k.slot == 0 || l.any { it.first == k } && r.any { it.first == k } }
                    .map { k -> CompareExpression(CompareOperator.EQ, pick(k, types.first, l), pick(k, types.second, r)) }
                // A comparison over several columns is only supported as = or <>; <> becomes NOT
                // of the conjunction. For example, sides with keys (0,T),(0,V) give T1 = T2 AND V1
                // = V2.
                if (parts.isEmpty() || e.operator != CompareOperator.EQ && e.operator != CompareOperator.NOT_EQ)
                    throw createValidationException(e, messages.unsupported_expression("${e.javaClass.simpleName} of several columns"))
                val all = parts.singleOrNull() ?: LogicalMultiExpression(LogicalOperator.AND, parts)
                listOf(key(type(e)) to if (e.operator == CompareOperator.EQ) all else LogicalNotExpression(all))
            }
        }
        is CaseExpression -> {
            // A CASE whose type spans fewer than two columns is sliced like any plain expression.
            val type = type(e)
            val keys = essences(type)
            if (keys.size < 2) plain(e) else {
                // Predicates are sliced once, before the copies are made, so every per-key CASE
                // carries sliced predicates.
                e.check?.let(::sliceNode)
                e.alternatives.forEach { sliceNode(it.predicate) }
                // The values are listed in alternative order, with ELSE last, so values[i] matches
                // alternative i.
                val values = (e.alternatives.map { it.value } + listOfNotNull(e.elseValue)).map { type(it) to slices(it) }
                keys.map { k ->
                    k to CaseExpression(e.check?.deepCopy(), e.alternatives.mapIndexed { i, a ->
                        CaseExpression.Alternative(a.predicate.deepCopy(), pick(k, values[i].first, values[i].second))
                    }, e.elseValue?.let { values.last().let { (t, s) -> pick(k, t, s) } })
                }
            }
        }
        is IsNullExpression -> slices(e.operand).let { s ->
            // A value of several columns is NULL when its type id is.
            val operand = (s.firstOrNull { it.first?.essence?.isTypeIdPart == true } ?: s.first()).second
            // The IS NULL test reads the type-id column when there is one, otherwise the first
            // column.
            if (operand !== e.operand) e.operand = operand.withoutParent()
            listOf(key(type(e)) to e)
        }
        is UnaryAggregateExpression -> {
            // For a DISTINCT aggregate over several columns, they are packed into one
            // DbPackExpression with a component description per slice. A single different slice
            // replaces the operand. Several columns without DISTINCT raise an error.
            val type = type(e.operand)
            val slices = slices(e.operand)
            if (slices.size > 1 && e.distinct) e.operand = DbPackExpression(slices.map { it.second.withoutParent() }, slices.map { (k, _) ->
                PackComponentDescription(DB_TYPE_MAP[k!!.essence.valueNature], typesMapping.getEssenceTypeDescriptor(type, k.slot, k.essence), true)
            }) else if (slices.singleOrNull()?.second?.let { it !== e.operand } == true) e.operand.replaceWith(slices[0].second)
            else if (slices.size > 1) throw createValidationException(e, messages.unsupported_expression("${e.javaClass.simpleName} of several columns"))
            listOf(key(type(e)) to e)
        }
        else -> plain(e)
    }

    // Children are sliced in place and the node stays one column, keyed by the main type of its
    // result.
    private fun plain(e: IExpression): List<Slice> {
        e.childNodes.forEach(::sliceNode)
        return listOf(key(type(e)) to e)
    }

    // Subquery fields use the columns set in sliceFrom; other fields use the mapping of their
    // source view.
    private fun columns(source: BoundSource, field: IField): List<Map<IDbFieldEssence, String>> =
        if (field is SubQueryField) field.columns
        else context.facility.viewMappingProvider.getMapping(source.view!!.name).getFieldMapping(field.name).dbFields
}
