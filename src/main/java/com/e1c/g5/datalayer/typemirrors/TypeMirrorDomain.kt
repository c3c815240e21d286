package com.e1c.g5.datalayer.typemirrors

/**
 * The set of types an expression, field or parameter may have, with the qualifiers of those that
 * take them. A domain that holds the NULL type is nullable.
 *
 * @param types the types, in order, without repeats
 * @param typeDescriptors qualifiers of some of [types]
 */
class TypeMirrorDomain(types: Collection<TypeMirror>, typeDescriptors: Map<TypeMirror, TypeDescriptor>) {
    /**
     * The types, in order.
     */
    val types: List<TypeMirror> = types.distinct()

    /**
     * The types as a set.
     */
    val typeSet: Set<TypeMirror> = LinkedHashSet(this.types)

    /**
     * A copy, so later changes to the caller's map do not reach the domain.
     */
    private val descriptorsByType: Map<TypeMirror, TypeDescriptor> = typeDescriptors.toMap()

    /**
     * The qualifiers of the types that have them.
     */
    val descriptors: Collection<TypeDescriptor>
        get() = descriptorsByType.values

    init {
        // Every descriptor must belong to a listed type. A type may have no descriptor.
        require(descriptorsByType.keys.all { it in typeSet }) { "Descriptor of a type that is not in the domain" }
    }

    /**
     * Whether NULL is among the types.
     */
    val isNullable: Boolean
        get() = types.any { it is PrimitiveTypeMirror && it.nature == PrimitiveTypeNature.Null }

    /**
     * Whether [type] is among the types.
     */
    operator fun contains(type: TypeMirror): Boolean = type in typeSet

    /**
     * The qualifiers of [type] in this domain, or `null` when it has none.
     */
    fun typeDescriptor(type: TypeMirror): TypeDescriptor? = descriptorsByType[type]

    /**
     * The qualifiers of the decimal type of this domain, or `null` when it has no decimal type.
     */
    fun decimalDescriptor(): DecimalTypeDescriptor? = descriptorOf(PrimitiveTypeNature.Decimal) as DecimalTypeDescriptor?

    /**
     * The qualifiers of the string type of this domain, or `null` when it has no string type.
     */
    fun stringDescriptor(): StringTypeDescriptor? = descriptorOf(PrimitiveTypeNature.String) as StringTypeDescriptor?

    private fun descriptorOf(nature: PrimitiveTypeNature): TypeDescriptor? =
        descriptorsByType.entries.firstOrNull { (type, _) -> type is PrimitiveTypeMirror && type.nature == nature }?.value

    /**
     * Compares sets, so order does not matter: [Integer, Null] equals [Null, Integer].
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is TypeMirrorDomain && typeSet == other.typeSet && descriptorsByType == other.descriptorsByType

    /**
     * Uses the same two parts as equals.
     */
    override fun hashCode(): Int = 31 * typeSet.hashCode() + descriptorsByType.hashCode()

    /**
     * For example "String(StringTypeDescriptor(length=Limited(value=10), caseSensitive=false)) |
     * Null".
     */
    override fun toString(): String = types.joinToString(" | ") {
        it.getNameForDebugPrint(types.asSequence(), descriptorsByType[it])
    }

    companion object {
        /**
         * A domain of the single [type] (with its [descriptor]), plus NULL when [nullable].
         */
        fun create(
            typeMap: PrimitiveTypeMap,
            nullable: Boolean,
            type: TypeMirror,
            descriptor: TypeDescriptor? = null
        ): TypeMirrorDomain {
            // Keeps NULL from being listed twice when type is itself NULL. The check uses equality
            // by nature, so it works across type maps.
            val types = if (nullable && type != typeMap.null_) listOf(type, typeMap.null_) else listOf(type)
            // With no descriptor, the type is left unqualified.
            return TypeMirrorDomain(types, if (descriptor == null) emptyMap() else mapOf(type to descriptor))
        }

        /**
         * A not nullable domain of the single [type] with its [descriptor].
         */
        fun create(typeMap: PrimitiveTypeMap, type: TypeMirror, descriptor: TypeDescriptor?): TypeMirrorDomain =
            create(typeMap, false, type, descriptor)
    }
}
