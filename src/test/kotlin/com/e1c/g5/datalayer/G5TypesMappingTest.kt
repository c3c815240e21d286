/*
 * Checks that every primitive kind of value survives a round trip through the columns of one
 * composite field. Each run builds the column layout from the mapping's essences. BaseValueSlicer
 * then splits each value into per-column values, and a converter built for the same layout reads
 * them back. The whole check runs for both settings of the mapping's useNumberTypeId flag.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.mapping.g5specific.G5DbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5ValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.treesql.execution.impl.BaseValueSlicer
import com.e1c.g5.treesql.execution.impl.migration.ControlResultConverterFactory
import com.e1c.g5.treesql.execution.impl.migration.TreeSqlResultMapping
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.bytes.ByteString
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.math.BigDecimal
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

class G5TypesMappingTest {
    @Test
    fun `a value of each primitive kind goes to the columns of a composite field and back unchanged`() {
        for (useNumberTypeId in listOf(false, true)) {
            val mapping = G5TypesMapping(useNumberTypeId)
            val typeMap = G5TypeMirrorRegistry.typeMap
            // The samples include a type value (typeMap.string), the undefined value and Kotlin
            // null, as well as plain values.
            val values = listOf(
                true, "text", BigDecimal("1.5"), 7, 8L, ByteString.wrap(byteArrayOf(1, 2)), LocalDate.of(2020, 1, 2),
                LocalTime.of(3, 4, 5), LocalDateTime.of(2020, 1, 2, 3, 4), Instant.ofEpochSecond(100, 5),
                Duration.ofMillis(1500), UUID.randomUUID(), typeMap.string, BaseUndefinedValue, null
            )
            // The samples collapse into a set of distinct type mirrors, since the layout depends
            // on types only.
            val types = values.map { it.getTypeMirror(typeMap) }.toSet()
            val essences = mapping.getEssences(types)
            // getEssences gives one essence set per slot. Here they are flattened in slot order,
            // and forSlot keeps the same essence apart in different slots.
            val columns = essences.flatMapIndexed { slot, set -> set.map { it.forSlot(slot) } }
            // Each essence of each slot points at its column's position. indexOf relies on forSlot
            // returning equal objects for equal arguments.
            val slots = essences.mapIndexed { slot, set -> set.associateWith { DbColumn(columns.indexOf(it.forSlot(slot))) } }
            val slicer = BaseValueSlicer(mapping, typeMap, G5ValueDbConverterProvider, G5DbTypeRegistry)
            val converter = ControlResultConverterFactory(mapping, G5TypeMirrorRegistry, G5ValueDbConverterProvider, G5DbTypeRegistry)
                .create(TreeSqlResultMapping(listOf(ColumnMapping(types, slots))))
            for (value in values) {
                // Byte strings are passed in as plain byte arrays, the form the converter has to
                // accept.
                val row = columns.map { slicer.slice(value, it).let { v -> if (v is ByteString) v.toByteArray() else v } }
                // The one field of the row must come back equal. BigDecimal equality counts scale,
                // so 1.5 must return with scale 1, and the Instant must keep its 5 nanoseconds.
                assertEquals(value, converter.readRow(row).single())
            }
        }
    }
}
