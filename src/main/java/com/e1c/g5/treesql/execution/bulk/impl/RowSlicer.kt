package com.e1c.g5.treesql.execution.bulk.impl

import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.execution.impl.BaseValueSlicer

/**
 * Slices a row of a table view's values (one per table field, in the view's field order) into the
 * values of the table's DB columns, in the column order of [getBulkColumnDescriptions].
 */
internal class RowSlicer(
    private val baseValueSlicer: BaseValueSlicer,
    viewMappingProvider: IViewMappingProvider,
    view: ITableView
) {
    /**
     * For each DB column: the index of the input value it is sliced from, and its slot and essence.
     */
    private val columns: List<Pair<Int, SlotEssence>> = run {
        // The order must follow the view's table fields, then slots, then DB fields. For example,
        // field 0 with DB fields a and b in slot 0, and field 1 with c, gives (0, a@0), (0, b@0),
        // (1, c@0).
        val viewMapping = viewMappingProvider.getMapping(view.name)
        view.fields.asSequence()
            .filterIsInstance<ITableField>()
            .withIndex()
            .flatMap { (fieldIndex, field) ->
                viewMapping.getFieldMapping(field.name).dbFields.asSequence()
                    .withIndex()
                    .flatMap { (slot, dbFields) -> dbFields.keys.asSequence().map { fieldIndex to it.forSlot(slot) } }
            }
            .toList()
    }

    /**
     * Returns the DB column values of [inputRow].
     */
    fun slice(inputRow: Array<Any?>): Array<Any?> =
        Array(columns.size) { i ->
            val (fieldIndex, target) = columns[i]
            // A field value is sliced once for each of its columns, so a field with three columns
            // is read three times.
            baseValueSlicer.slice(inputRow[fieldIndex], target)
        }
}
