package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

/**
 * The domain of the values of all [domains]: their types in order of first appearance, each with the smallest
 * descriptor that holds the values of all its descriptors (the longest string, the most integer and fractional
 * digits, ...).
 */
fun unionTypeDomains(domains: Iterable<TypeMirrorDomain>): TypeMirrorDomain {
    // Linked collections keep the types in order of first appearance.
    val types = LinkedHashSet<TypeMirror>()
    val descriptors = LinkedHashMap<TypeMirror, TypeDescriptor>()
    for (domain in domains) {
        for (type in domain.types) {
            types += type
            // A domain with no descriptor for a type leaves one given by another domain in place.
            val descriptor = domain.typeDescriptor(type) ?: continue
            descriptors[type] = descriptors[type]?.let { widen(it, descriptor) } ?: descriptor
        }
    }
    return TypeMirrorDomain(types, descriptors)
}

/**
 * The smallest descriptor that holds the values of both descriptors; of descriptors of different kinds (which
 * a type never has) the first one.
 */
private fun widen(first: TypeDescriptor, second: TypeDescriptor): TypeDescriptor = when {
    // When one descriptor already holds the other, it is returned as it is, with no new one
    // created.
    first.includes(second) -> first
    second.includes(first) -> second
    // Case sensitivity is taken from the first descriptor.
    first is StringTypeDescriptor && second is StringTypeDescriptor ->
        StringTypeDescriptor.create(widen(first.length, second.length), first.caseSensitive)
    // Each part takes the larger of the two digit counts: (10,2) and (5,4) give (10,4).
    first is DecimalTypeDescriptor && second is DecimalTypeDescriptor -> DecimalTypeDescriptor.create(
        maxOf(first.integerPartLength, second.integerPartLength),
        maxOf(first.fractionalPartLength, second.fractionalPartLength)
    )
    first is BinaryTypeDescriptor && second is BinaryTypeDescriptor ->
        BinaryTypeDescriptor.create(widen(first.length, second.length))
    else -> first
}

/**
 * An unlimited length on either side makes the result unlimited.
 */
private fun widen(first: Length, second: Length): Length =
    if (first is Length.Limited && second is Length.Limited) Length.Limited(maxOf(first.value, second.value))
    else Length.Unlimited
