package com.e1c.g5.datalayer.typemirrors

/**
 * A type the engine knows nothing about; its values can be neither read nor written.
 */
object UnknownTypeMirror : TypeMirror() {
    /**
     * It is neither NULL nor undefined, so it is not special.
     */
    override val isSpecialType: Boolean
        get() = false

    override fun getNameForDebugPrint(allTypes: Sequence<TypeMirror>, descriptor: TypeDescriptor?): String =
        "Unknown"

    override fun toString(): String = "Unknown"
}
