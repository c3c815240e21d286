package com.e1c.g5.datalayer.typemirrors

/**
 * A primitive type. Two primitive mirrors of the same [nature] are equal, whichever type map made
 * them.
 *
 * @property nature the kind of the type
 */
class PrimitiveTypeMirror(val nature: PrimitiveTypeNature) : TypeMirror() {

    /**
     * The class of the descriptor that qualifies this type, or `null` when the type has no
     * qualifiers.
     */
    val typeDescriptorClass: Class<out TypeDescriptor>?
        get() = when (nature) {
            // Only these three natures take qualifiers. Each maps to the TypeDescriptor subclass
            // of the same name.
            PrimitiveTypeNature.String -> StringTypeDescriptor::class.java
            PrimitiveTypeNature.Decimal -> DecimalTypeDescriptor::class.java
            PrimitiveTypeNature.Binary -> BinaryTypeDescriptor::class.java
            else -> null
        }

    override val isSpecialType: Boolean
        get() = nature == PrimitiveTypeNature.Null || nature == PrimitiveTypeNature.Undefined

    /**
     * For example "Decimal(DecimalTypeDescriptor(integerPartLength=5, fractionalPartLength=2))".
     */
    override fun getNameForDebugPrint(allTypes: Sequence<TypeMirror>, descriptor: TypeDescriptor?): String =
        if (descriptor == null) nature.name else "${nature.name}($descriptor)"

    /**
     * Equality by nature alone lets DB and host mirrors mix in sets and maps. hashCode agrees.
     */
    override fun equals(other: Any?): Boolean = other is PrimitiveTypeMirror && other.nature == nature

    override fun hashCode(): Int = nature.hashCode()

    override fun toString(): String = nature.name
}
