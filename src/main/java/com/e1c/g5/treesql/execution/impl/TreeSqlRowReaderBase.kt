/*
 * Reads one value per result column from a database row by combining one or more raw DB columns,
 * called slots, into null, the base undefined value, a converted primitive or a nested
 * StructuralValue. A column whose slot-0 keys include no type-id part has its main type and
 * TypeMapping worked out once at construction. Other columns resolve their type per row through
 * the subclass's readType. readBaseValue picks the type, readBaseValueInt reads and converts the
 * top-level essence column, and readStructure recurses into fields at shifted slot indexes.
 * Subclasses supply readType and may override how raw essence values are fetched through
 * dbRowReader.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.getSlotsByStructureFieldIndex
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.mapping.typemapping.TypeMapping
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5rt.types.IG5Type

internal abstract class TreeSqlRowReaderBase<TRow>(
    private val mappings: List<ColumnMapping>,
    private val typesMapping: ITypesMapping,
    protected val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val converterProvider: IValueDbConverterProvider,
    protected val dbRowReader: IDbRowReader<TRow>
) : ITreeSqlRowReader<TRow> {

    protected val typeMap get() = typeMirrorRegistry.typeMap

    /**
     * One entry per column mapping, built while the object is constructed, so every mapping must
     * have at least slot 0. An entry is null when the column's type must be read from a type-id
     * column.
     */
    private val mainTypeCache = Array(mappings.size) { columnIndex ->
        val mapping = mappings[columnIndex]
        // Only slot 0 is checked for type-id parts, since that is the column's top-level slot.
        val mainType = tryInferMainType(mapping.types, mapping.columnSlots[0])
        mainType?.to(getMapping(mainType))
    }

    override fun readValue(dbRow: TRow, columnIndex: Int): Any? {
        val columnMapping = mappings[columnIndex]
        // A cached entry means the type is known without reading the row, so the call passes
        // mayBeNull as true.
        val mapping = mainTypeCache[columnIndex]
        return if (mapping != null) {
            val (mainType, resultTypeMapping) = mapping
            // mainType inferred without a type id column, so the value may be null
            readBaseValueInt(dbRow, mainType, columnMapping.columnSlots, 0, true, resultTypeMapping)
        } else {
            readBaseValue(dbRow, columnMapping.types, columnMapping.columnSlots, 0, null)
        }
    }

    private fun tryInferMainType(types: Set<TypeMirror>, dbColumns: Map<IDbFieldEssence, DbColumn>): TypeMirror? {
        // With no type-id column there is nothing in the row to pick a type from. single()
        // therefore throws unless exactly one non-special type remains. An empty column map also
        // takes this path.
        if (dbColumns.keys.none { it.isTypeIdPart }) {
            return types.single { !it.isSpecialType }
        }

        return null
    }

    private fun readBaseValue(
        dbRow: TRow,
        types: Set<TypeMirror>,
        allSlots: List<Map<IDbFieldEssence, DbColumn>>,
        slot: Int,
        forcedMainType: TypeMirror?
    ): Any? {
        // mayBeNull is false only when the type was read from the row through readType.
        val (mainType, mayBeNull) = determineType(forcedMainType, types, dbRow, allSlots[slot])
        return readBaseValueInt(dbRow, mainType, allSlots, slot, mayBeNull, this.getMapping(mainType))
    }

    private fun readBaseValueInt(
        dbRow: TRow,
        mainType: TypeMirror,
        allSlots: List<Map<IDbFieldEssence, DbColumn>>,
        slot: Int,
        mayBeNull: Boolean,
        resultTypeMapping: TypeMapping?
    ): Any? {
        // A non-null mapping means the value, or its single terminal primitive, is stored in one
        // essence column of this slot. getValue throws if that essence has no column in the slot.
        if (resultTypeMapping != null) {
            // Has a mapping at top level
            val dbValue = readEssenceValue(
                dbRow,
                resultTypeMapping.essence,
                allSlots[slot].getValue(resultTypeMapping.essence)
            )

            if (dbValue == null) {
                if (mayBeNull) {
                    return null
                }
                error("Got null from not nullable column")
            }

            // Some types store base undefined as the essence's hollow value rather than through a
            // type id. A DB value equal to hollowValue then yields BaseUndefinedValue before any
            // conversion.
            if (typesMapping.canEncodeUndefinedWithoutType(mainType) &&
                dbValue == resultTypeMapping.essence.hollowValue) {
                // base undefined encoded without type id
                return BaseUndefinedValue
            }

            // The elvis check turns a null from the converter or from readStructure into an error,
            // because a null DB value was already handled above.
            return when (mainType) {
                is PrimitiveTypeMirror -> {
                    converterProvider.getConverter(mainType.nature).convertFromDb(dbValue)
                }

                is StructuralTypeMirror -> {
                    readStructure(dbRow, mainType, allSlots, slot, false)
                }

                is UnknownTypeMirror -> error("Attempt to read unknown type's value")
            } ?: error("Required value was null.")
        }

        // No mapping at top level: null, base undefined or a structure
        return when (mainType) {
            // Null and undefined have no data columns, so they are recognised from the type alone.
            typeMap.null_ -> null
            typeMap.undefined -> BaseUndefinedValue
            is StructuralTypeMirror -> readStructure(dbRow, mainType, allSlots, slot, mayBeNull)
            else -> error("Couldn't determine how to read type $mainType")
        }
    }

    /**
     * Priority order: a type forced by the caller, then the single inferable type, then the type
     * read from the row. Only a row-read type makes the value non-nullable.
     */
    private fun determineType(
        forcedMainType: TypeMirror?,
        types: Set<TypeMirror>,
        dbRow: TRow,
        dbColumns: Map<IDbFieldEssence, DbColumn>
    ): Pair<TypeMirror, Boolean> {
        if (forcedMainType != null) {
            return forcedMainType to true
        }

        val inferred = tryInferMainType(types, dbColumns)
        if (inferred != null) {
            return inferred to true
        }

        val mainType = this.readType(dbRow, types, dbColumns)
        return mainType to false
    }

    /**
     * A structure has a top-level mapping only when getTerminalSinglePrimitiveTypeField finds a
     * field. Otherwise the result is null and the structure is read field by field.
     */
    private fun getMapping(mainType: TypeMirror) =
        when (mainType) {
            is StructuralTypeMirror -> mainType
                .getTerminalSinglePrimitiveTypeField()?.let {
                // The cast and single() both throw unless the terminal field's domain holds
                // exactly one primitive type.
                val singlePrimitiveType = it.typeDomain.types.single() as PrimitiveTypeMirror
                typesMapping.getMapping(singlePrimitiveType)
            }

            is PrimitiveTypeMirror -> typesMapping.findMapping(mainType.nature)
            is UnknownTypeMirror -> error("Attempt to get unknown type's mapping")
        }

    /**
     * Dispatches on the essence's value nature to the matching typed getter of dbRowReader. The
     * natures listed last are rejected with UnsupportedOperationException.
     */
    protected open fun readEssenceValue(dbRow: TRow, essence: IDbFieldEssence, dbColumn: DbColumn): Any? {
        return when (essence.valueNature) {
            PrimitiveTypeNature.Integer -> dbRowReader.getInt(dbRow, dbColumn)
            PrimitiveTypeNature.String -> dbRowReader.getString(dbRow, dbColumn)
            PrimitiveTypeNature.Binary -> dbRowReader.getByteString(dbRow, dbColumn)
            PrimitiveTypeNature.Decimal -> dbRowReader.getBigDecimal(dbRow, dbColumn)
            PrimitiveTypeNature.LocalDate -> dbRowReader.getLocalDate(dbRow, dbColumn)
            PrimitiveTypeNature.LocalTime -> dbRowReader.getLocalTime(dbRow, dbColumn)
            PrimitiveTypeNature.LocalDateTime -> dbRowReader.getLocalDateTime(dbRow, dbColumn)
            PrimitiveTypeNature.Boolean -> dbRowReader.getBoolean(dbRow, dbColumn)
            PrimitiveTypeNature.Type,
            PrimitiveTypeNature.V8ReferenceId,
            PrimitiveTypeNature.Instant,
            PrimitiveTypeNature.Duration,
            PrimitiveTypeNature.Uuid,
            PrimitiveTypeNature.Null,
            PrimitiveTypeNature.Undefined,
            PrimitiveTypeNature.Long ->
                throw UnsupportedOperationException("Unexpected essence value nature ${essence.valueNature}")
        }
    }

    /**
     * Called only when a slot has a type-id part. It must return one of the given types, or null_
     * or undefined, for readBaseValueInt to handle it.
     */
    protected abstract fun readType(
        dbRow: TRow, types: Set<TypeMirror>, dbColumns: Map<IDbFieldEssence, DbColumn>
    ): TypeMirror

    private fun readStructure(
        dbRow: TRow,
        structuralType: StructuralTypeMirror,
        allSlots: List<Map<IDbFieldEssence, DbColumn>>,
        slot: Int,
        mayBeNull: Boolean
    ): StructuralValue? {
        // Offsets are relative to the structure's own slot. For example, a structure at slot 2
        // with a field offset of 1 reads that field from slot 3.
        val slotsByFieldIndex = getSlotsByStructureFieldIndex(typesMapping, structuralType)

        val fieldValues = structuralType.fields.mapIndexed { index, field ->
            readBaseValue(
                dbRow,
                field.typeDomain.typeSet,
                allSlots,
                slot + slotsByFieldIndex[index],
                forcedMainTypeForField(structuralType, index, field)
            )
        }

        if (mayBeNull) {
            // A nullable structure counts as null when its first non-nullable field reads as null.
            // first() throws if every field is nullable.
            val notNullableField = structuralType.fields.first { !it.typeDomain.isNullable }
            val index = structuralType.getFieldIndex(notNullableField.name)

            if (fieldValues[index] == null) {
                return null
            }
        }

        return StructuralValue(typeMap, structuralType, fieldValues)
    }

    /**
     * When the slot shift is 0, field 0's type is forced to its single non-special type and is
     * never read from type-id columns. All other fields get null and go through determineType.
     */
    private fun forcedMainTypeForField(structuralType: StructuralTypeMirror, index: Int, field: StructuralTypeField) =
        if (index == 0 && typesMapping.getSlotsShift(structuralType) == 0) {
            field.typeDomain.types.single { !it.isSpecialType }
        } else {
            null
        }
}
