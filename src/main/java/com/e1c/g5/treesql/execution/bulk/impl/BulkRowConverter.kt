/*
 * Converts bulk-load rows in place so that each non-null value has the Java type its column's SQL
 * type expects. The constructor works out one conversion per column, once. convertRow then applies
 * those conversions to each row by column position. Columns whose type has no conversion, and null
 * values, pass through unchanged. Values of an unhandled class throw IllegalArgumentException.
 */
package com.e1c.g5.treesql.execution.bulk.impl

import com._1c.dmf.sql.SqlType
import com._1c.dmf.sqlframework.BulkColumnDescription
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal

class BulkRowConverter(
    columnDescriptions: List<BulkColumnDescription>
) {
    /**
     * convertRow looks this array up by row position, so each row must have no more entries than
     * there are column descriptions.
     */
    private val columnConversions = Array(columnDescriptions.size) { columnIndex ->
        getColumnConversion(columnDescriptions[columnIndex].type)
    }

    /**
     * Overwrites the entries of the given array and returns that same array, not a copy.
     */
    fun convertRow(row: Array<Any?>): Array<Any?> {
        row.indices
            .asSequence()
            .forEach {
                val originalValue = row[it]
                if (originalValue != null) {
                    row[it] = when (columnConversions[it]) {
                        null -> originalValue
                        // The exact conversions throw ArithmeticException on a nonzero fraction or
                        // an out-of-range value: BigDecimal 12.0 becomes byte 12, while 300 or 1.5
                        // fails.
                        ColumnConversion.BYTE -> originalValue.let<Any, Byte> {
                            when (it) {
                                is BigDecimal -> it.byteValueExact()
                                is Byte -> it
                                else -> throw IllegalArgumentException("Unexpected value $it(${(it.javaClass)})")
                            }
                        }
                        ColumnConversion.SHORT -> originalValue.let<Any, Short> {
                            when (it) {
                                is BigDecimal -> it.shortValueExact()
                                is Short -> it
                                else -> throw IllegalArgumentException("Unexpected value $it(${(it.javaClass)})")
                            }
                        }
                        ColumnConversion.INT -> originalValue.let<Any, Int> {
                            when (it) {
                                is BigDecimal -> it.intValueExact()
                                is Int -> it
                                else -> throw IllegalArgumentException("Unexpected value $it(${(it.javaClass)})")
                            }
                        }
                        // Unlike the narrower columns, LONG also accepts Int and widens it, so Int
                        // 5 becomes Long 5.
                        ColumnConversion.LONG -> originalValue.let<Any, Long> {
                            when (it) {
                                is BigDecimal -> it.longValueExact()
                                is Int -> it.toLong()
                                is Long -> it
                                else -> throw IllegalArgumentException("Unexpected value $it(${(it.javaClass)})")
                            }
                        }
                        // Booleans map to TRUE_BYTE_VALUE or FALSE_BYTE_VALUE, and ByteString
                        // values are unwrapped through asUnsafeByteArray.
                        ColumnConversion.BYTE_ARRAY -> originalValue.let<Any, ByteArray> {
                            when (it) {
                                is ByteString -> it.asUnsafeByteArray()
                                is ByteArray -> it
                                is Boolean -> if (it) TRUE_BYTE_VALUE else FALSE_BYTE_VALUE
                                else -> throw IllegalArgumentException("Unexpected value $it(${(it.javaClass)})")
                            }
                        }
                        // Each integer type widens through a long, which loses nothing: Short 7
                        // becomes BigDecimal 7 with scale 0.
                        ColumnConversion.BIG_DECIMAL -> originalValue.let<Any, BigDecimal> {
                            when (it) {
                                is Byte -> BigDecimal.valueOf(it.toLong())
                                is Short -> BigDecimal.valueOf(it.toLong())
                                is Int -> BigDecimal.valueOf(it.toLong())
                                is Long -> BigDecimal.valueOf(it)
                                is BigDecimal -> it
                                else -> throw IllegalArgumentException("Unexpected value $it(${(it.javaClass)})")
                            }
                        }
                    }
                }
            }

        return row
    }

    /**
     * There is one constant per target Java type. A null entry in columnConversions means the
     * column is left unconverted.
     */
    private enum class ColumnConversion {
        BYTE,
        SHORT,
        INT,
        LONG,
        BYTE_ARRAY,
        BIG_DECIMAL
    }

    // null means the value is passed through unchanged
    private fun getColumnConversion(type: SqlType): ColumnConversion? {
        // Both the primitive and the boxed class are matched, so int and Integer both select INT.
        // Any other value type, such as String, yields null.
        return when (type.valueType) {
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> ColumnConversion.BYTE
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> ColumnConversion.SHORT
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> ColumnConversion.INT
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> ColumnConversion.LONG
            ByteArray::class.java -> ColumnConversion.BYTE_ARRAY
            BigDecimal::class.java -> ColumnConversion.BIG_DECIMAL
            else -> null
        }
    }
}
