package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.misc.ShortName

/**
 * A field of a [StructuralTypeMirror].
 *
 * @property name name of the field
 * @property typeDomain the types the field's values may have
 */
data class StructuralTypeField(val name: ShortName, val typeDomain: TypeMirrorDomain)
