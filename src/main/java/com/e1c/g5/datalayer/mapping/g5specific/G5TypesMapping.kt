package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.TypeMapping
import com.e1c.g5.datalayer.mapping.typemapping.getFieldInfoBySlot
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import java.util.EnumSet

/**
 * The platform's layout of values in DB columns. Slot 0 holds one column per value essence of the
 * primitive types (all numbers share [G5DbFieldEssence.NUMBER]) and a type id column when the
 * types are several or include the undefined type; the fields of a structure follow one another
 * from its slot (or the next one, see [getSlotsShift]).
 *
 * @property useNumberTypeId whether type ids are stored as numbers ([G5NumberDbTypeId] in the
 * `TYPE_X` column) rather than as strings ([G5StringDbTypeId] in the `TYPE` column)
 */
class G5TypesMapping(val useNumberTypeId: Boolean) : ITypesMapping {
    /**
     * Every type id column of this mapping uses the one essence chosen here.
     */
    private val typeIdEssence = if (useNumberTypeId) G5DbFieldEssence.TYPE_X else G5DbFieldEssence.TYPE

    private val mappings = PrimitiveTypeNature.entries.associateWith { nature ->
        when (nature) {
            // These natures have no value column and are told apart only by the type id.
            PrimitiveTypeNature.Null, PrimitiveTypeNature.Undefined, PrimitiveTypeNature.V8ReferenceId -> null
            PrimitiveTypeNature.Boolean -> G5DbFieldEssence.BOOLEAN
            // Types as values are stored by their string type id.
            PrimitiveTypeNature.String, PrimitiveTypeNature.Type -> G5DbFieldEssence.STRING
            // All numbers share one column, so Decimal and Integer in one domain take a single
            // NUMBER column.
            PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Integer, PrimitiveTypeNature.Long,
            PrimitiveTypeNature.Duration -> G5DbFieldEssence.NUMBER
            PrimitiveTypeNature.Binary, PrimitiveTypeNature.Uuid -> G5DbFieldEssence.BINARY
            PrimitiveTypeNature.LocalDate -> G5DbFieldEssence.DATE
            PrimitiveTypeNature.LocalTime -> G5DbFieldEssence.TIME
            PrimitiveTypeNature.LocalDateTime -> G5DbFieldEssence.DATE_TIME
            // Instants get their own column although their nature is LocalDateTime.
            PrimitiveTypeNature.Instant -> G5DbFieldEssence.INSTANT
        }?.let(::TypeMapping)
    }

    override fun getEssences(types: Set<TypeMirror>): List<Set<IDbFieldEssence>> {
        // Slot 0 always exists. An empty set has no non-special type, so it still needs a type id
        // and gives only the type id column.
        val slots = mutableListOf(EnumSet.noneOf(G5DbFieldEssence::class.java))
        if (needsTypeId(types)) slots[0].add(typeIdEssence)
        // EnumSet keeps each essence once per slot, so primitive types that share a column add it
        // only once.
        for (type in types) when (type) {
            is PrimitiveTypeMirror -> findMapping(type.nature)?.let { slots[0].add(it.essence as G5DbFieldEssence) }
            is StructuralTypeMirror -> type.fields.flatMap { getEssences(it.typeDomain.typeSet) }.forEachIndexed { i, essences ->
                val slot = i + getSlotsShift(type)
                // The list grows to fit the deepest slot any field reaches.
                while (slots.size <= slot) slots.add(EnumSet.noneOf(G5DbFieldEssence::class.java))
                essences.forEach { slots[slot].add(it as G5DbFieldEssence) }
            }
            // UnknownTypeMirror has no columns and throws IllegalArgumentException.
            UnknownTypeMirror -> throw IllegalArgumentException("Values of an unknown type have no DB columns")
        }
        return slots
    }

    override fun getMapping(nature: PrimitiveTypeNature): TypeMapping =
        findMapping(nature) ?: throw IllegalArgumentException("Values of $nature have no value column")

    override fun findMapping(nature: PrimitiveTypeNature): TypeMapping? = mappings[nature]

    /** The first field shares the structure's slot when it needs no type id column of its own. */
    override fun getSlotsShift(type: StructuralTypeMirror): Int =
        if (type.fields.isNotEmpty() && !needsTypeId(type.fields[0].typeDomain.typeSet)) 0 else 1

    override fun getEssenceTypeDescriptor(
        typeDomain: TypeMirrorDomain,
        slot: Int,
        essence: IDbFieldEssence
    ): TypeDescriptor? = when {
        // TYPE columns always take the type id descriptor, whatever the domain.
        essence == G5DbFieldEssence.TYPE -> TYPE_ID_DESCRIPTOR
        // Other type id columns, such as TYPE_X, take no descriptor.
        essence.isTypeIdPart -> null
        else -> domainsAt(typeDomain, slot).flatMap { domain ->
            domain.types.asSequence().filterIsInstance<PrimitiveTypeMirror>()
                .filter { findMapping(it.nature)?.essence == essence }
                .map { descriptorOf(domain, it) }
        }.fold(null, ::widest)
    }

    /** Every value column can hold its hollow value as a real value, so undefined always needs a type id. */
    override fun canEncodeUndefinedWithoutType(type: TypeMirror): Boolean = false

    /**
     * A type id is needed unless exactly one non-special type is allowed, and always when
     * Undefined is allowed.
     */
    private fun needsTypeId(types: Set<TypeMirror>): Boolean =
        types.count { !it.isSpecialType } != 1 ||
            types.any { it is PrimitiveTypeMirror && it.nature == PrimitiveTypeNature.Undefined }

    /** The domains whose own slot 0 is [slot] of a value of [domain]: itself and the fields of its structures. */
    private fun domainsAt(domain: TypeMirrorDomain, slot: Int): Sequence<TypeMirrorDomain> =
        (if (slot == 0) sequenceOf(domain) else emptySequence()) +
            domain.types.asSequence().filterIsInstance<StructuralTypeMirror>().flatMap { type ->
                getFieldInfoBySlot(type).getOrNull(slot - getSlotsShift(type))
                    ?.let { domainsAt(type.fields[it.fieldIndex].typeDomain, it.slot) } ?: emptySequence()
            }

    /**
     * The domain's own descriptor comes first; the defaults apply only when it has none.
     */
    private fun descriptorOf(domain: TypeMirrorDomain, type: PrimitiveTypeMirror): TypeDescriptor? =
        domain.typeDescriptor(type) ?: when (type.nature) {
            PrimitiveTypeNature.String -> StringTypeDescriptor(Length.Unlimited, false)
            PrimitiveTypeNature.Type -> TYPE_ID_DESCRIPTOR
            PrimitiveTypeNature.Decimal -> DecimalTypeDescriptor(28, 10)
            PrimitiveTypeNature.Integer -> DecimalTypeDescriptor.INT_LIKE
            // 19 digits hold any Long.
            PrimitiveTypeNature.Long -> DecimalTypeDescriptor(19, 0)
            // Whole seconds as in Long, plus 9 digits for nanoseconds, matching
            // G5DurationValueDbConverter.
            PrimitiveTypeNature.Duration -> DecimalTypeDescriptor(19, 9)
            PrimitiveTypeNature.Binary -> BinaryTypeDescriptor(Length.Unlimited, false)
            // A UUID is always its 16 bytes.
            PrimitiveTypeNature.Uuid -> BinaryTypeDescriptor(Length.Limited(16), true)
            else -> null
        }

    /** The descriptor that includes both; types of one column have descriptors of one kind. */
    private fun widest(a: TypeDescriptor?, b: TypeDescriptor?): TypeDescriptor? = when {
        // A null start of the fold gives the other descriptor; equal descriptors merge to
        // themselves.
        a == null || a == b -> b
        b == null -> a
        // Two different binary descriptors are always merged this way, even when one includes the
        // other. The merged flag is false, unlike the Uuid default.
        a is BinaryTypeDescriptor && b is BinaryTypeDescriptor -> BinaryTypeDescriptor(wider(a.length, b.length), false)
        b.includes(a) -> b
        a.includes(b) -> a
        // Each part is the larger of the two.
        a is DecimalTypeDescriptor && b is DecimalTypeDescriptor -> DecimalTypeDescriptor(
            maxOf(a.integerPartLength, b.integerPartLength), maxOf(a.fractionalPartLength, b.fractionalPartLength)
        )
        // The result keeps the case sensitivity of a.
        a is StringTypeDescriptor && b is StringTypeDescriptor -> StringTypeDescriptor(wider(a.length, b.length), a.caseSensitive)
        else -> throw IllegalArgumentException("Descriptors $a and $b of one column")
    }

    private fun wider(a: Length, b: Length): Length = if (a.includes(b)) a else b

    /**
     * This descriptor serves both TYPE columns and Type values in STRING columns.
     */
    private companion object {
        /** Type ids (and types as values) are case-sensitive strings of at most 128 characters. */
        val TYPE_ID_DESCRIPTOR = StringTypeDescriptor(Length.Limited(128), true)
    }
}
