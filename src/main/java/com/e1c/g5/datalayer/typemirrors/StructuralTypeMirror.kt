package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/**
 * A structure type: an ordered list of named fields, each with its own type domain.
 *
 * @property name name of the type
 * @property fields the fields, in order
 */
data class StructuralTypeMirror(val name: LongName, val fields: List<StructuralTypeField>) : TypeMirror() {

    override val isSpecialType: Boolean
        get() = false

    /**
     * Index of the field named [name] in [fields]; throws [NoSuchElementException] when there is
     * no such field.
     */
    fun getFieldIndex(name: ShortName): Int {
        // The first field with that name, if names repeat.
        val index = fields.indexOfFirst { it.name == name }
        if (index < 0) throw NoSuchElementException("No field $name in structure ${this.name}")
        return index
    }

    /**
     * For a structure that (possibly through nested single-field structures) wraps exactly one
     * value of one primitive type, returns the innermost field holding it; otherwise `null`.
     */
    fun getTerminalSinglePrimitiveTypeField(): StructuralTypeField? {
        // With no fields or several fields, the result is null.
        val field = fields.singleOrNull() ?: return null
        // The domain must hold exactly one type. A nullable domain (type plus NULL) has two, so it
        // gives null. For S{a: T{b: Integer}}, the result is b.
        return when (val type = field.typeDomain.types.singleOrNull()) {
            is PrimitiveTypeMirror -> field
            is StructuralTypeMirror -> type.getTerminalSinglePrimitiveTypeField()
            else -> null
        }
    }

    override fun getNameForDebugPrint(allTypes: Sequence<TypeMirror>, descriptor: TypeDescriptor?): String =
        name.fullName

    override fun toString(): String = name.fullName
}
