package com.e1c.g5.treesql.execution.impl.dbms.comparabalestring

object NonNegativeIntFunctions {
    /**
     * Генерирует строку цифр из [value]. После неё ничего больше не ожидается.
     * Работает только для неотрицательных.
     * Лексикографическое сравнение такой строки эквивалентно количественному сравнению.
     * Отличается от стандартного десятичного представления:
     * перед числом ставится цифра, равная количеству его цифр минус один.
     */
    fun toComparableString(value: Int): String {
        require(value >= 0) { "Negative integers (${value}) encoding not supported"}
        // Zero gets a bare "0" with no length digit. Every other result has at least two
        // characters, so "0" is unambiguous.
        if(value == 0) {
            return "0"
        } else {
            val stringValue = value.toString()
            val decreasedLength = stringValue.length - 1
            // An Int has at most 10 digits, so the length prefix is always one digit. For example,
            // 42 gives "142" and 1000 gives "31000".
            check(decreasedLength in 0..9)
            return "$decreasedLength$stringValue"
        }
    }

    /**
     * Восстанавливает значение по его сравниваемому представлению [string]
     */
    fun fromComparableString(string: String): Int {
        if (string == "0") {
            return 0
        } else {
            // Drops the leading length digit.
            return string.substring(1).toInt()
        }
    }
}
