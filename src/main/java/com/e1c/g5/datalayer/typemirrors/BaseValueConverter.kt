package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.NullG5Type

/**
 * Converts values between their host form (what callers pass and get back) and their base form
 * (what the engine computes with). Primitive values (strings, numbers, dates, byte strings, UUIDs)
 * have the same form in both; NULL is [NullG5Type.VALUE_INSTANCE] on the host side and `null` in
 * base form; types are host types of [typeMirrorRegistry] on the host side and type mirrors in base
 * form; the undefined value is [BaseUndefinedValue] in both; a structure value's host form is a map
 * of its field names to their host values, in field order.
 */
class BaseValueConverter<T : Any>(private val typeMirrorRegistry: ITypeMirrorRegistry<T>) {

    /**
     * The host form of the base [value].
     */
    fun fromBase(value: Any?): Any = when (value) {
        // The result is never Kotlin null. A structure becomes a map in field order, and its field
        // values are converted recursively.
        null -> NullG5Type.VALUE_INSTANCE
        is TypeMirror -> typeMirrorRegistry.getHostType(value)
        is StructuralValue -> value.type.fields.withIndex().associate { (i, field) -> field.name to fromBase(value.data[i]) }
        else -> value
    }

    /**
     * The base form of the host [value]; a collection is converted item by item into a list.
     */
    @Suppress("UNCHECKED_CAST")
    fun toBase(value: Any?): Any? = when {
        // Both host forms of NULL become null.
        value == null || value === NullG5Type.VALUE_INSTANCE -> null
        // Any collection, a set included, becomes a list in its iteration order. Nested items are
        // converted too.
        value is Collection<*> -> value.map { toBase(it) }
        // The cast to T is unchecked and cannot fail here. The registry decides what to do with a
        // type it does not mirror.
        value is IG5Type -> typeMirrorRegistry.getTypeMirror(value as T)
        else -> value
    }
}
