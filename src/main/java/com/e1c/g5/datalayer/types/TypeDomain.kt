package com.e1c.g5.datalayer.types

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5rt.types.IG5Type

/**
 * The set of host types a field or column may have, with the qualifiers of those that take them
 * (string length, number precision). A domain holding the NULL type is nullable.
 *
 * @property types the host types
 * @property descriptors qualifiers of some of [types]
 */
data class TypeDomain(val types: Set<IG5Type>, val descriptors: Map<IG5Type, TypeDescriptor> = emptyMap()) {
    /**
     * Every type that has a descriptor must be in the domain; a type in the domain may have no
     * descriptor.
     */
    init {
        require(descriptors.keys.all { it in types }) { "Descriptor of a type that is not in the domain" }
    }
}
