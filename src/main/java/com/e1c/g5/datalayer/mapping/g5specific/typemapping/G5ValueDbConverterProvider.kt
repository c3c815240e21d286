/*
 * getConverter picks a converter from a table keyed by primitive nature. Natures not in the table
 * fall back to an identity converter. The natures that have no value column are rejected.
 */
package com.e1c.g5.datalayer.mapping.g5specific.typemapping

import com.e1c.g5.datalayer.mapping.g5specific.G5DbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5StringDbTypeId
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverter
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.BigDecimalUtil
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Converts the values of each primitive type between their TreeSQL and DB forms: numbers to
 * decimals (read back normalized), instants to UTC date-times, UUIDs to their 16 bytes, types to
 * their string type ids; the other values are the same in both forms.
 */
object G5ValueDbConverterProvider : IValueDbConverterProvider {
    /**
     * Integer and Long are read back with exact conversions, so a DB decimal with a fraction, or
     * one out of range, throws ArithmeticException. UUIDs are written as the most and then the
     * least significant bits in 16 big-endian bytes and are read back in that same order. Types go
     * through G5DbTypeRegistry's string ids.
     */
    private val converters: Map<PrimitiveTypeNature, IValueDbConverter<*>> = mapOf(
        PrimitiveTypeNature.Decimal to converter<BigDecimal>({ it }, { BigDecimalUtil.normalize(it as BigDecimal) }),
        PrimitiveTypeNature.Integer to converter<Int>({ BigDecimal.valueOf(it.toLong()) }, { (it as BigDecimal).intValueExact() }),
        PrimitiveTypeNature.Long to converter<Long>({ BigDecimal.valueOf(it) }, { (it as BigDecimal).longValueExact() }),
        PrimitiveTypeNature.Duration to G5DurationValueDbConverter,
        PrimitiveTypeNature.Instant to converter<Instant>(
            { LocalDateTime.ofEpochSecond(it.epochSecond, it.nano, ZoneOffset.UTC) },
            { (it as LocalDateTime).toInstant(ZoneOffset.UTC) }
        ),
        PrimitiveTypeNature.Uuid to converter<UUID>(
            { ByteString.wrap(ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()) },
            { ByteBuffer.wrap((it as ByteString).asUnsafeByteArray()).let { bytes -> UUID(bytes.long, bytes.long) } }
        ),
        PrimitiveTypeNature.Type to converter<TypeMirror>(
            { G5DbTypeRegistry.getDbTypeId(it).getEssenceValue(G5DbFieldEssence.TYPE) },
            { G5DbTypeRegistry.getType(G5StringDbTypeId(it as String)) }
        ),
    )

    /**
     * Identity converter for natures such as Boolean, String, Binary and the local date and time
     * types, whose values are stored unchanged.
     */
    private val same = converter<Any>({ it }, { it })

    /**
     * The cast is unchecked, so a value not of the nature's own class fails with
     * ClassCastException inside the converter, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getConverter(nature: PrimitiveTypeNature): IValueDbConverter<Any> = when (nature) {
        // G5TypesMapping maps these natures to no essence, so they have no value to convert.
        PrimitiveTypeNature.Null, PrimitiveTypeNature.Undefined, PrimitiveTypeNature.V8ReferenceId ->
            throw IllegalArgumentException("Values of $nature are not stored in value columns")
        else -> (converters[nature] ?: same) as IValueDbConverter<Any>
    }

    /**
     * Wraps a pair of lambdas as a converter. The from-DB lambdas cast their argument, so a DB
     * value of the wrong class throws ClassCastException.
     */
    private fun <T : Any> converter(toDb: (T) -> Any, fromDb: (Any) -> T) = object : IValueDbConverter<T> {
        override fun convertToDb(value: T): Any = toDb(value)

        override fun convertFromDb(dbValue: Any): T = fromDb(dbValue)
    }
}
