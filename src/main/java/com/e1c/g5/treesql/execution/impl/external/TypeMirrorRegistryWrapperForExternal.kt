package com.e1c.g5.treesql.execution.impl.external

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.IExternalTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

/**
 * Wrapper for the type mirror registry prepared for export to another "Meta level".
 *
 * [impl] is implementation of the type mirror registry where the system level is represented as a [IG5Type].
 *
 * @property impl Implementation of type mirror registry
 */
class TypeMirrorRegistryWrapperForExternal(
    private val impl: ITypeMirrorRegistry<IG5Type>,
) : ITypeMirrorRegistry<IG5Type>, IExternalTypeMirrorRegistry<IG5Type> {

    /**
     * Every member forwards straight to impl, so this wrapper adds no caching or filtering; any
     * change in impl behaviour shows through unchanged.
     */
    override val typeSystemId: String
        get() = impl.typeSystemId

    override val typeMap: PrimitiveTypeMap
        get() = impl.typeMap

    /**
     * The result is a list, so one owner and name may match several mirrors; an empty list means
     * no match.
     */
    override fun findTypeMirror(ownerName: QNames?, name: LongName): List<TypeMirror> {
        return impl.findTypeMirror(ownerName, name)
    }

    /**
     * Returns null when the id is unknown, unlike getTypeMirrorByHostTypeId, which must return a
     * mirror.
     */
    override fun findTypeMirrorByHostTypeId(id: String): TypeMirror? {
        return impl.findTypeMirrorByHostTypeId(id)
    }

    override fun getTypeMirrorByHostTypeId(id: String): TypeMirror {
        return impl.getTypeMirrorByHostTypeId(id)
    }

    override fun getHostType(typeMirror: TypeMirror): IG5Type {
        return impl.getHostType(typeMirror)
    }

    override fun getTypeMirror(type: IG5Type): TypeMirror {
        return impl.getTypeMirror(type)
    }

    override fun getTypeMirror(name: LongName): TypeMirror {
        return impl.getTypeMirror(name)
    }

    override fun findTypeMirror(type: IG5Type): TypeMirror? {
        return impl.findTypeMirror(type)
    }

    /**
     * Nullable counterpart of getHostType, for mirrors that may have no host type.
     */
    override fun findHostType(typeMirror: TypeMirror): IG5Type? {
        return impl.findHostType(typeMirror)
    }
}
