package com.e1c.g5.treesql

import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * The types found for a parameter from its uses in a statement.
 *
 * @property types the types the parameter is used with
 * @property isList whether the parameter is used as a list of values somewhere
 */
class DeducedTypes<T : Set<TypeMirror>>(
    val types: T,
    var isList: Boolean = false
) {
    /**
     * Not a data class: instances compare by identity, and isList may change.
     */
    override fun toString(): String = "DeducedTypes(types=$types, isList=$isList)"
}
