package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal

/**
 * Finds the type of a value, with the smallest type descriptor that holds it.
 */
object ValueTypeDomainDeterminer {
    /**
     * The type domain of the base value [value] in [typeMap]: its type (NULL for `null`) and the descriptor of that
     * very value: a string's length, a decimal's digits, a byte string's size. Strings get a case-insensitive
     * descriptor.
     */
    fun inferTypeDomain(typeMap: PrimitiveTypeMap, value: Any?): TypeMirrorDomain =
        TypeMirrorDomain.create(typeMap, value.getTypeMirror(typeMap), inferDescriptor(value))

    /**
     * Values other than strings, decimals and byte strings get no descriptor. A string's length is
     * its count of UTF-16 chars.
     */
    private fun inferDescriptor(value: Any?): TypeDescriptor? = when (value) {
        is String -> StringTypeDescriptor.create(Length.Limited(value.length), false)
        is BigDecimal -> {
            // A negative scale (1E+3) counts as no fractional digits: its zeros belong to the integer part; a value
            // below one (0.05: precision 1, scale 2) has no integer digits.
            val plain = if (value.scale() < 0) value.setScale(0) else value
            // For 123.45 (precision 5, scale 2) this gives 3 integer and 2 fractional digits; 1E+3
            // becomes 1000, with 4 integer digits.
            DecimalTypeDescriptor.create(maxOf(plain.precision() - plain.scale(), 0), plain.scale())
        }
        is ByteString -> BinaryTypeDescriptor.create(Length.Limited(value.size()))
        else -> null
    }
}
