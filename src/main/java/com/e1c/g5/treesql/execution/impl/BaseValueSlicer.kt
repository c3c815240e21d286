/*
 * Extracts from a value the part stored in one database slot and essence. sliceBaseValue is the
 * recursive core: slot 0 of a type-id essence yields the value's DB type id, undefined values and
 * unused essences yield hollowValue, primitives pass through a DB converter, and structural values
 * pick a nested field in sliceStructure and recurse. On the way back, sliceStructure compares the
 * field's declared descriptor with one inferred from the sliced value. When the declared
 * descriptor does not include it, castToDescriptor truncates strings and binaries or rounds
 * decimals, failing when the integer part is too long.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.mapping.typemapping.getFieldInfoBySlot
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ValueTypeDomainDeterminer
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.BigDecimalUtil
import java.math.BigDecimal

class BaseValueSlicer(
  private val typesMapping: ITypesMapping,
  private val typeMap: PrimitiveTypeMap,
  private val converterProvider: IValueDbConverterProvider,
  private val dbTypeRegistry: IDbTypeRegistry
) {
  fun slice(value: Any?, target: SlotEssence): Any? = sliceBaseValue(value, target)

  private fun sliceBaseValue(baseValue: Any?, target: SlotEssence): Any? {
    if (baseValue == null) return null
    val typeMirror = baseValue.getTypeMirror(typeMap)
    // This test comes before the undefined check, so an undefined value still yields its own type
    // id in slot 0.
    if (target.essence.isTypeIdPart && target.slot == 0) {
      return dbTypeRegistry.getDbTypeId(typeMirror).getEssenceValue(target.essence)
    }
    if (baseValue == BaseUndefinedValue) return target.essence.hollowValue
    val required = typesMapping.getEssences(setOf(typeMirror))
    // getEssences gives one essence set per slot. If the slot lies past that list, or its set
    // lacks the target essence, the type stores nothing there and hollowValue is returned. Type-id
    // essences skip this test.
    if (!target.essence.isTypeIdPart && (target.slot >= required.size || !required[target.slot].contains(target.essence))) {
      return target.essence.hollowValue
    }
    return when (typeMirror) {
      is UnknownTypeMirror -> throw IllegalStateException("Attempt to slice unknown type's value")
      is PrimitiveTypeMirror -> {
        // A primitive occupies only slot 0, and its mapping must use exactly the requested
        // essence.
        require(target.slot == 0)
        val mapping = typesMapping.getMapping(typeMirror)
        check(mapping.essence == target.essence) {
          "Expected ${target.essence} but found ${mapping.essence}"
        }
        converterProvider.getConverter(typeMirror.nature).convertToDb(baseValue)
      }
      is StructuralTypeMirror -> {
        sliceStructure(baseValue as StructuralValue, target)
      }
    }
  }

  private fun sliceStructure(structuralValue: StructuralValue, target: SlotEssence): Any? {
    require(!(target.essence.isTypeIdPart && target.slot == 0))
    val type = structuralValue.type
    val nestedInfos = typesMapping.getFieldInfoBySlot(type)
    // Subtracting the type's slot shift turns the target slot into an index into the nested infos,
    // e.g. shift 1 and slot 3 select entry 2.
    val selectedInfo = nestedInfos[target.slot - typesMapping.getSlotsShift(type)]
    // The recursion uses the nested field's own slot, so structures inside structures are
    // unwrapped level by level.
    val baseValue = sliceBaseValue(
      structuralValue.data[selectedInfo.fieldIndex],
      target.essence.forSlot(selectedInfo.slot))
    val mirror = DB_TYPE_MAP[target.essence.valueNature] as? PrimitiveTypeMirror
    val clazz = mirror?.typeDescriptorClass
    // The precision check runs only for a non-null result whose essence nature maps to a primitive
    // mirror with a descriptor class.
    if (baseValue == null || clazz == null) {
      return baseValue
    }
    // Check for precision loss/real overflow
    // Get type of baseValue
    val determinedType = ValueTypeDomainDeterminer.inferTypeDomain(DB_TYPE_MAP, baseValue)
    val extractedDescriptor = typesMapping.getEssenceTypeDescriptor(
      type.fields[selectedInfo.fieldIndex].typeDomain, selectedInfo.slot, target.essence)
    checkNotNull(extractedDescriptor)

    val determinedDescriptor = determinedType.typeDescriptor(mirror)
    check(determinedDescriptor != null)

    // The value is narrowed only when the declared descriptor does not include the inferred one,
    // e.g. a 12-character string in a field limited to 10 characters.
    return if (!extractedDescriptor.includes(determinedDescriptor)) {
      castToDescriptor(baseValue, determinedDescriptor, extractedDescriptor)
    } else {
      baseValue
    }
  }

  private fun castToDescriptor(value: Any, determinedDescriptor: TypeDescriptor, requiredDescriptor: TypeDescriptor): Any? {
    return when (requiredDescriptor) {
      is StringTypeDescriptor -> {
        require(value is String)
        // Only a limited length can truncate; an unlimited length or a short enough string returns
        // the value unchanged.
        if (requiredDescriptor.length is Length.Limited &&
          value.length > (requiredDescriptor.length as Length.Limited).value) {
          value.substring(0, (requiredDescriptor.length as Length.Limited).value)
        } else {
          value
        }
      }
      is DecimalTypeDescriptor -> {
        require(value is BigDecimal)
        require(determinedDescriptor is DecimalTypeDescriptor)

        // Integer digits cannot be dropped, so an integer part longer than allowed fails, e.g.
        // 123.4 into two integer digits. Excess fraction digits are instead rounded to the
        // required fractional length.
        if (determinedDescriptor.integerPartLength > requiredDescriptor.integerPartLength)
          throw TreeSqlComputationException(messages.decimal_overflow())

        BigDecimalUtil.round(value, requiredDescriptor.fractionalPartLength)
      }
      is BinaryTypeDescriptor -> {
        require(value is ByteString)
        if (requiredDescriptor.length is Length.Limited &&
          value.size() > (requiredDescriptor.length as Length.Limited).value) {
          value.substring(0, (requiredDescriptor.length as Length.Limited).value)
        } else {
          value
        }
      }
    }
  }
}
