package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.TypeMapping
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

/**
 * The platform's layout of values in DB columns.
 *
 * @property useNumberTypeId whether type ids are stored as numbers ([G5NumberDbTypeId] in the
 * `TYPE_X` column) rather than as strings ([G5StringDbTypeId] in the `TYPE` column)
 */
class G5TypesMapping(val useNumberTypeId: Boolean) : ITypesMapping {
    override fun getEssences(types: Set<TypeMirror>): List<Set<IDbFieldEssence>> =
        TODO("issue 5: essences of a set of types per slot")

    override fun getMapping(nature: PrimitiveTypeNature): TypeMapping =
        TODO("issue 5: mapping of a primitive type nature")

    override fun findMapping(nature: PrimitiveTypeNature): TypeMapping? =
        TODO("issue 5: mapping of a primitive type nature")

    override fun getSlotsShift(type: StructuralTypeMirror): Int =
        TODO("issue 5: slots shift of a structure")

    override fun getEssenceTypeDescriptor(
        typeDomain: TypeMirrorDomain,
        slot: Int,
        essence: IDbFieldEssence
    ): TypeDescriptor? = TODO("issue 5: column qualifiers of an essence")

    override fun canEncodeUndefinedWithoutType(type: TypeMirror): Boolean =
        TODO("issue 5: undefined stored without a type id")
}
