package com.e1c.g5.datalayer.typemirrors

/**
 * How the query engine sees a type of some type system: a primitive type, a structure of fields or
 * a type it does not know.
 */
sealed class TypeMirror {
    /**
     * Whether this is a special type (NULL or undefined) that carries no data of its own.
     */
    abstract val isSpecialType: Boolean

    /**
     * A readable name of this type for logs and debug output. [allTypes] are the types shown
     * together with this one and [descriptor] its qualifiers, if any.
     */
    abstract fun getNameForDebugPrint(allTypes: Sequence<TypeMirror>, descriptor: TypeDescriptor?): String
}
