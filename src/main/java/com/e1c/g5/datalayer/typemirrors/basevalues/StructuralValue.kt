package com.e1c.g5.datalayer.typemirrors.basevalues

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror

/**
 * A value of a structure type in its base form: one base value per field of [type], in field
 * order.
 *
 * @param typeMap primitive types of the type system the value belongs to
 * @property type the structure type
 * @property data the field values
 */
class StructuralValue(typeMap: PrimitiveTypeMap, val type: StructuralTypeMirror, val data: List<Any?>) {
    init {
        // Checked first, so the loop below can index fields by each value's position.
        require(data.size == type.fields.size) {
            "Structure ${type.name} has ${type.fields.size} fields, got ${data.size} values"
        }
        // getTypeMirror throws IllegalArgumentException for a value of no known type.
        data.forEachIndexed { index, value ->
            val fieldType = value.getTypeMirror(typeMap)
            // A null value passes only when the field's domain holds the NULL type.
            require(fieldType in type.fields[index].typeDomain.typeSet) {
                "Value of type $fieldType does not fit field ${type.fields[index].name} of ${type.name}"
            }
        }
    }

    /**
     * Equal when the type and the values match position by position.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is StructuralValue && type == other.type && data == other.data

    override fun hashCode(): Int = 31 * type.hashCode() + data.hashCode()

    override fun toString(): String = type.fields.indices.joinToString(prefix = "${type.name}(", postfix = ")") {
        "${type.fields[it].name}=${data[it]}"
    }
}
