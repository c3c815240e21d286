package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

/**
 * Describes how values of each type are laid out in DB columns: which essences (columns) a set of
 * types needs in each slot, where the fields of structures go, and the column types.
 */
interface ITypesMapping {
    /**
     * The essences needed to store values of any of [types], per slot.
     */
    fun getEssences(types: Set<TypeMirror>): List<Set<IDbFieldEssence>>

    /**
     * How values of the primitive [type] are stored; throws when they need no value column.
     */
    fun getMapping(type: PrimitiveTypeMirror): TypeMapping = getMapping(type.nature)

    /**
     * How values of the given [nature] are stored; throws when they need no value column.
     */
    fun getMapping(nature: PrimitiveTypeNature): TypeMapping

    /**
     * How values of the given [nature] are stored, or `null` when they need no value column (e.g.
     * NULL and undefined).
     */
    fun findMapping(nature: PrimitiveTypeNature): TypeMapping?

    /**
     * The slot of the first field of [type] relative to the slot of the structure: 0 when the first
     * field shares the structure's own slot, 1 when it starts in the next.
     */
    fun getSlotsShift(type: StructuralTypeMirror): Int

    /**
     * The qualifiers of the column of [essence] in [slot] for values of [typeDomain], or `null` when
     * the column type takes none.
     */
    fun getEssenceTypeDescriptor(typeDomain: TypeMirrorDomain, slot: Int, essence: IDbFieldEssence): TypeDescriptor?

    /**
     * Whether the undefined value in a column of [type] is stored as the essence's hollow value,
     * without a type id.
     */
    fun canEncodeUndefinedWithoutType(type: TypeMirror): Boolean
}
