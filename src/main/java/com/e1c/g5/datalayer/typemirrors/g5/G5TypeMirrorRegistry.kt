/*
 * Maps the runtime's host types (NullG5Type and the PrimitiveG5Type entries) to type mirrors and
 * back. Lookups by name or host id first find the host type by a case-insensitive match, then turn
 * it into the mirror of the same nature from this registry's own typeMap. Each get method calls
 * its find counterpart and throws IllegalArgumentException when that finds nothing.
 */
package com.e1c.g5.datalayer.typemirrors.g5

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.PrimitiveG5Type
import com.e1c.g5rt.types.utils.QNames

/**
 * The registry of the runtime (host) type system: [NullG5Type] and the [PrimitiveG5Type]s, each
 * mirrored by the primitive type of the same nature. A type's host id and name are its own name
 * (any case, no namespace).
 */
object G5TypeMirrorRegistry : ITypeMirrorRegistry<IG5Type> {
    override val typeSystemId: String
        get() = "g5"

    override val typeMap: PrimitiveTypeMap = PrimitiveTypeMap()

    /**
     * A name with any namespace yields an empty list; otherwise the list holds at most one mirror.
     */
    override fun findTypeMirror(ownerName: QNames?, name: LongName): List<TypeMirror> =
        if (name.namespace.isNotEmpty()) emptyList() else listOfNotNull(findTypeMirrorByHostTypeId(name.namePlain))

    /**
     * NullG5Type is matched by its toString text and checked first.
     */
    override fun findTypeMirrorByHostTypeId(id: String): TypeMirror? =
        (if (id.equals(NullG5Type.toString(), true)) NullG5Type else PrimitiveG5Type.entries.find { it.name.equals(id, true) })
            ?.let(::findTypeMirror)

    override fun getTypeMirrorByHostTypeId(id: String): TypeMirror =
        findTypeMirrorByHostTypeId(id) ?: throw IllegalArgumentException("No host type $id")

    override fun getHostType(typeMirror: TypeMirror): IG5Type =
        findHostType(typeMirror) ?: throw IllegalArgumentException("No host type of $typeMirror")

    override fun getTypeMirror(type: IG5Type): TypeMirror =
        findTypeMirror(type) ?: throw IllegalArgumentException("No type mirror of host type $type")

    override fun getTypeMirror(name: LongName): TypeMirror =
        findTypeMirror(null, name).singleOrNull() ?: throw IllegalArgumentException("No type $name")

    override fun findTypeMirror(type: IG5Type): TypeMirror? = when (type) {
        // valueOf throws IllegalArgumentException if a PrimitiveG5Type entry has no
        // PrimitiveTypeNature entry of the same name.
        NullG5Type -> typeMap.null_
        is PrimitiveG5Type -> typeMap[PrimitiveTypeNature.valueOf(type.name)]
        else -> null
    }

    /**
     * Non-primitive mirrors give null, as does a nature with no PrimitiveG5Type entry of the same
     * name.
     */
    override fun findHostType(typeMirror: TypeMirror): IG5Type? = (typeMirror as? PrimitiveTypeMirror)?.nature?.let { nature ->
        if (nature == PrimitiveTypeNature.Null) NullG5Type else PrimitiveG5Type.entries.find { it.name == nature.name }
    }
}
