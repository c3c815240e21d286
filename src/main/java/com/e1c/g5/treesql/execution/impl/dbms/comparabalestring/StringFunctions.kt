/*
 * Converts strings to and from a form where every NUL character is written as NUL followed by 'Z'.
 * Encoding inserts the marker, and decoding drops each 'Z' that directly follows a NUL. Strings
 * without NUL pass through both directions unchanged.
 */
package com.e1c.g5.treesql.execution.impl.dbms.comparabalestring

import com.e1c.g5.datalayer.misc.occurrenceCount

object StringFunctions {
    /**
     * Alternative encoding for the string char '\u0000'.
     */
    private const val ZERO_CHAR_REPLACEMENT = "\u0000Z"
    /**
     * Превращает строку в сравниваемое представление, заменяя каждый символ '\u0000' на [ZERO_CHAR_REPLACEMENT].
     */
    fun toComparableString(value: String): String {
        val zeroCharCount = value.count { it == '\u0000' }
        if (zeroCharCount == 0) {
            return value
        } else {
            // Each NUL adds one char. An Int overflow of this sum shows up as a negative length
            // and is reported as out of memory.
            val newLength = value.length + zeroCharCount
            if (newLength < 0) {
                throw OutOfMemoryError("Too long string")
            }
            val resultBuilder = StringBuilder(newLength)
            value.forEach { char ->
                if (char == '\u0000') {
                    resultBuilder.append(ZERO_CHAR_REPLACEMENT)
                } else {
                    resultBuilder.append(char)
                }
            }
            return resultBuilder.toString()
        }
    }

    /**
     * Восстанавливает значение по его сравниваемому представлению [value]
     */
    fun fromComparableString(value: String): String {
        val zeroCharCount = value.occurrenceCount(ZERO_CHAR_REPLACEMENT)
        if (zeroCharCount == 0) {
            return value
        } else {
            val resultBuilder = StringBuilder(value.length - zeroCharCount)
            val lastIndex = value.lastIndex
            // A positive count means the string is non-empty, so index 0 exists.
            var previous : Char = value[0]
            resultBuilder.append(previous)
            for (i in 1..lastIndex) { // value[0] уже добавлен
                val current = value[i]
                if (previous == '\u0000' && current == 'Z') {
                    // пропуск 'Z' после нулевого символа
                } else {
                    resultBuilder.append(current)
                }
                previous = current
            }
            return resultBuilder.toString()
        }
    }
}
