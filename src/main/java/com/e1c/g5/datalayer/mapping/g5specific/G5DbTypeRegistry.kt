package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeId
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP

/**
 * The registry of the type ids stored in the type columns of G5 values. A primitive type's number
 * id is its nature's ordinal + 1 and its string id the nature's name; a structure type gets the
 * next free number (from [STRUCTURE_IDS_START]) when first asked, and `#number` as its string id.
 */
object G5DbTypeRegistry : IDbTypeRegistry {
    private const val STRUCTURE_IDS_START = 1000
    /**
     * Number ids follow the enum order, so reordering PrimitiveTypeNature changes the ids of
     * stored primitive types.
     */
    private val natures = PrimitiveTypeNature.entries
    private val structures = mutableListOf<StructuralTypeMirror>()

    override fun getDbTypeId(type: TypeMirror): IDbTypeId = Id(
        when (type) {
            is PrimitiveTypeMirror -> type.nature.ordinal + 1
            is StructuralTypeMirror -> STRUCTURE_IDS_START + synchronized(structures) {
                // Structures are found by equals; ids depend on the order in which types are first
                // asked in this process, starting at 1000, 1001, and so on.
                structures.indexOf(type).takeIf { it >= 0 } ?: structures.size.also { structures += type }
            }
            else -> throw IllegalArgumentException("No DB type id of $type")
        }
    )

    /**
     * An unknown nature name throws from valueOf, and a non-numeric "#" id throws
     * NumberFormatException.
     */
    override fun getType(id: IDbTypeId): TypeMirror = when (id) {
        is G5NumberDbTypeId -> byNumber(id.value)
        is G5StringDbTypeId ->
            if (id.value.startsWith("#")) byNumber(id.value.substring(1).toInt())
            else DB_TYPE_MAP[PrimitiveTypeNature.valueOf(id.value)]
        else -> throw IllegalArgumentException("Not a G5 type id: $id")
    }

    /**
     * Numbers 1..natures.size are primitives. A number between them and STRUCTURE_IDS_START, or
     * one not yet handed out, throws IndexOutOfBoundsException.
     */
    private fun byNumber(number: Int): TypeMirror =
        if (number <= natures.size) DB_TYPE_MAP[natures[number - 1]]
        else synchronized(structures) { structures[number - STRUCTURE_IDS_START] }

    /** An id stored as a number in [G5DbFieldEssence.TYPE_X] and as a string in [G5DbFieldEssence.TYPE]. */
    private data class Id(val number: Int) : IDbTypeId {
        override fun getEssenceValue(essence: IDbFieldEssence): Any = when (essence) {
            G5DbFieldEssence.TYPE_X -> number
            // For example, Decimal is stored as "Decimal" and the first structure as "#1000".
            G5DbFieldEssence.TYPE -> if (number <= natures.size) natures[number - 1].name else "#$number"
            else -> throw IllegalArgumentException("A type id is not stored in $essence")
        }
    }
}
