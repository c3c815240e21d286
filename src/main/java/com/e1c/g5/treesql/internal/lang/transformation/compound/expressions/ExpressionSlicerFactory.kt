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
import com.e1c.g5.treesql.ast.expressions.IExpression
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
    private class Output(val alias: ShortName, val keys: List<SlotEssence?>, val type: TypeMirrorDomain) {
        fun columnName(key: SlotEssence?): String =
            if (keys.size == 1) alias.fullName else "${alias.fullName}_${key?.slot}_${key?.essence}"
    }

    private val domain get() = context.domainContext
    private val typesMapping get() = context.facility.typesMapping
    private var parameterCount = 0

    override var columnMappings: List<ColumnMapping> = emptyList()
        private set

    override fun slice(statement: IStatement): IStatement = when (statement) {
        is SelectStatement -> statement.also { st ->
            var index = 0
            columnMappings = sliceSelect(st).map { output ->
                val slots = output.keys.groupBy { it?.slot ?: 0 }
                ColumnMapping(output.type.typeSet, (0..(slots.keys.maxOrNull() ?: 0)).map { slot ->
                    slots[slot].orEmpty().mapNotNull { key -> index++; key?.let { it.essence to DbColumn(index - 1) } }.toMap()
                })
            }
        }
        is InsertValuesStatement -> {
            val targets = targetColumns(statement.table, statement.fields)
            InsertValuesStatement(statement.table, targets.map { ShortName.unqualified(it.third) }, statement.rows.map { row ->
                row.flatMapIndexed { i, value ->
                    val slices = (value as? ExpressionInsertValue)?.let { slices(it.expression) }
                    targets.filter { it.first == i }.map { (_, key, _) ->
                        slices?.let { ExpressionInsertValue(fit(it, key)) } ?: DefaultInsertValue()
                    }
                }
            })
        }
        is InsertSelectStatement -> statement.also { st ->
            val targets = targetColumns(st.table, st.fields)
            val outputs = sliceSelect(st.select)
            for (part in st.select.unionParts) {
                var start = 0
                val items = outputs.map { o -> part.selectList.subList(start, start + o.keys.size).toList().also { start += o.keys.size } }
                part.selectList.clear()
                targets.forEach { (i, key, _) ->
                    val item = items[i].getOrNull(outputs[i].keys.indexOf(key)) ?: items[i].singleOrNull()
                    part.selectList.add(item?.withoutParent() ?: ExpressionSelectListItem(ConstantExpression(null), null))
                }
            }
            st.fields.clear()
            st.fields.addAll(targets.map { ShortName.unqualified(it.third) })
        }
        is IDmlWithFromStatement -> statement.also { st ->
            st.fromList.forEach(::sliceFrom)
            st.where?.let(::sliceNode)
            if (st is UpdateStatement) {
                val items = st.set.toList().flatMap { item ->
                    val targets = targetColumns(st.target.name, item.fields)
                    if (item is SetExpressionsFieldValue) {
                        val slices = item.expressions.toList().map { slices(it) }
                        targets.map { (i, key, column) -> SetExpressionsFieldValue(listOf(ShortName.unqualified(column)), listOf(fit(slices[i], key))) }
                    } else listOf(SetDefaultFieldValue(targets.map { ShortName.unqualified(it.third) }))
                }
                st.set.clear()
                st.set.addAll(items)
            }
        }
        else -> statement
    }

    override fun getSlicedParameterName(derivativeParameter: ParameterExpression, sliceMatchIndex: Int, dbTypeName: IDbFieldEssence): ShortName =
        newParameter(derivativeParameter.name, true, SlotEssence(sliceMatchIndex, dbTypeName))

    private fun newParameter(domainName: ShortName, derivative: Boolean, target: SlotEssence?): ShortName {
        val name = ShortName.unqualified("p${++parameterCount}")
        context.slicedParameters[name] = ValueParameterSlice(domainName, derivative, target)
        return name
    }

    /** For each field of [fields] of the view [table]: the field's index, the slot and essence, and the DB column. */
    private fun targetColumns(table: LongName, fields: List<ShortName>): List<Triple<Int, SlotEssence, String>> {
        val view = domain.findView(table, domain.statement)
        val mapping = context.facility.viewMappingProvider.getMapping(view.name)
        return fields.flatMapIndexed { i, name ->
            val field = BoundSource(name, view, view.fields).findField(name)!!
            mapping.getFieldMapping(field.name).dbFields.flatMapIndexed { slot, columns ->
                columns.map { (essence, column) -> Triple(i, SlotEssence(slot, essence), column) }
            }
        }
    }

    /** The slice of [slices] that fills the column [key]: the one of that key, an untyped one (NULL), or NULL. */
    private fun fit(slices: List<Slice>, key: SlotEssence): IExpression =
        (slices.firstOrNull { it.first == key } ?: slices.singleOrNull()?.takeIf { it.first == null })
            ?.second?.withoutParent() ?: ConstantExpression(null)

    private fun sliceSelect(select: SelectStatement): List<Output> {
        val parts = select.unionParts.map { part ->
            part.fromList.forEach(::sliceFrom)
            listOfNotNull(part.where, part.having, part.top).forEach(::sliceNode)
            val groups = part.groupBy.toList().flatMap { e -> slices(e).map { it.second.withoutParent() } }
            part.groupBy.clear()
            part.groupBy.addAll(groups)
            part.selectList.map { item ->
                item as ExpressionSelectListItem
                Triple(item.alias!!, type(item.expression), slices(item.expression))
            }
        }
        val outputs = parts[0].indices.map { i ->
            Output(parts[0][i].first, parts.flatMap { p -> p[i].third.map { it.first } }.distinct(), unionTypeDomains(parts.map { it[i].second }))
        }
        select.unionParts.forEachIndexed { p, part ->
            part.selectList.clear()
            parts[p].forEachIndexed { i, (_, _, slices) ->
                for (key in outputs[i].keys) {
                    val e = slices.firstOrNull { it.first == key }?.second?.withoutParent() ?: ConstantExpression(null)
                    part.selectList.add(ExpressionSelectListItem(e, ShortName.unqualified(outputs[i].columnName(key))))
                }
            }
        }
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
        listOfNotNull(select.offset, select.fetch).forEach(::sliceNode)
        return outputs
    }

    private fun sliceFrom(item: IFromListItem) {
        when (item) {
            is SubQueryFromListItem -> {
                val outputs = sliceSelect(item.subQuery)
                domain.subQuerySources.getValue(item).fields.forEachIndexed { i, field ->
                    val byslot = outputs[i].keys.filterNotNull().groupBy { it.slot }
                    (field as SubQueryField).columns = (0 until byslot.size).map { slot ->
                        byslot[slot].orEmpty().associate { it.essence to outputs[i].columnName(it) }
                    }
                }
            }
            is JoinFromListItem -> {
                sliceFrom(item.left)
                sliceFrom(item.right)
                sliceNode(item.condition)
            }
            else -> {}
        }
    }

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

    private fun type(e: IExpression) = domain.typeCalculator.getExpressionType(domain.mainTypeSystemContext, e)

    private fun key(domain: TypeMirrorDomain): SlotEssence? =
        (mainType(domain) as? PrimitiveTypeMirror)?.let { typesMapping.findMapping(it.nature)?.essence?.forSlot(0) }

    private fun slices(e: IExpression): List<Slice> = when (e) {
        is FieldExpression -> {
            val bound = domain.bindings.getValue(e)
            columns(bound.source, bound.field).flatMapIndexed { slot, columns ->
                columns.keys.map { SlotEssence(slot, it) to DbFieldExpression(bound.source.alias, bound.field, slot, it, bound.source.view is INoSqlView) }
            }
        }
        is ParameterExpression -> {
            val type = type(e)
            val keys = if (context.domainContext.parameters.parameterNames.contains(e.name) &&
                context.domainContext.parameters.getParameter(e.name).isList) listOf(key(type))
            else typesMapping.getEssences(type.typeSet).flatMapIndexed { slot, it -> it.map { SlotEssence(slot, it) } }
                .ifEmpty { listOf(null) }
            keys.map { it to ParameterExpression(newParameter(e.name, e.derivative, it), true, false, type) }
        }
        else -> {
            e.childNodes.forEach(::sliceNode)
            listOf(key(type(e)) to e)
        }
    }

    private fun columns(source: BoundSource, field: IField): List<Map<IDbFieldEssence, String>> =
        if (field is SubQueryField) field.columns
        else context.facility.viewMappingProvider.getMapping(source.view!!.name).getFieldMapping(field.name).dbFields
}
