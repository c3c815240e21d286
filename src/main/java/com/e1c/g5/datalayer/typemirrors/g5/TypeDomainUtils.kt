package com.e1c.g5.datalayer.typemirrors.g5

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5rt.types.IG5Type

/**
 * Conversions between host type domains and type mirror domains.
 */
object TypeDomainUtils {
    /**
     * The mirror domain of the host [typeDomain]: each host type replaced by its mirror in
     * [typeMirrorRegistry], qualifiers kept.
     */
    fun translateTypeDomain(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        typeDomain: TypeDomain
    ): TypeMirrorDomain {
        // getTypeMirror throws for a host type with no mirror, so that one type fails the whole
        // domain.
        val mirrors = typeDomain.types.associateWith { typeMirrorRegistry.getTypeMirror(it) }
        // Host types with equal mirrors become one type in the domain.
        return TypeMirrorDomain(
            mirrors.values,
            typeDomain.descriptors.entries.associate { (type, descriptor) -> mirrors.getValue(type) to descriptor }
        )
    }
}
