/*
 * Describes a query parameter's facet: its possible types, an optional type descriptor and whether
 * it is a list. toString prints "list->" for lists, then each type's debug name.
 */
package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror

data class ParameterFacet(
    val types: Set<TypeMirror>,
    val typeDescriptor: TypeDescriptor?,
    val isList: Boolean
) {

    override fun toString(): String {
        // Every type's debug name is built with the full type sequence as context.
        val typesSequence = types.asSequence()
        val prefix = if (isList) "list->" else ""
        return prefix + types.joinToString {
            val primitiveTypeDescriptor =
                if (it !is PrimitiveTypeMirror) null
                else {
                    val descriptorClass = it.typeDescriptorClass
                    // The descriptor is passed on only to a primitive type whose descriptor class
                    // matches the descriptor's runtime class.
                    if (descriptorClass == typeDescriptor?.javaClass) typeDescriptor else null
                }
            it.getNameForDebugPrint(typesSequence, primitiveTypeDescriptor)
        }
    }
}
