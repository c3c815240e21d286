package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror

/**
 * Where one slot of a structure value comes from.
 *
 * @property fieldIndex index of the structure field whose value fills the slot
 * @property slot the slot within the value of that field
 */
data class FieldSlotInfo(val fieldIndex: Int, val slot: Int)

/**
 * For each slot a value of the structure [type] occupies after its slots shift
 * ([ITypesMapping.getSlotsShift]), the field and the slot within that field's value it holds.
 * Fields take slots one after another, each as many as its type domain needs.
 */
fun ITypesMapping.getFieldInfoBySlot(type: StructuralTypeMirror): List<FieldSlotInfo> =
    type.fields.flatMapIndexed { fieldIndex, field ->
        List(getEssences(field.typeDomain.typeSet).size) { slot -> FieldSlotInfo(fieldIndex, slot) }
    }

/**
 * For each field of the structure [structuralType], the slot its value starts in, relative to the
 * slot of the structure value.
 */
fun getSlotsByStructureFieldIndex(typesMapping: ITypesMapping, structuralType: StructuralTypeMirror): List<Int> {
    // For example, with shift 1 and fields needing 1 and 2 slots, the starts are [1, 2].
    var next = typesMapping.getSlotsShift(structuralType)
    return structuralType.fields.map { field ->
        val start = next
        // Each field takes as many slots as its type domain needs, so the next field starts after
        // them.
        next += typesMapping.getEssences(field.typeDomain.typeSet).size
        start
    }
}
