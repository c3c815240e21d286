package com.e1c.g5.treesql.execution.impl.dbms.comparabalestring

import org.threeten.bp.LocalTime

object LocalTimeFunctions {
    /**
     * Генерирует строку цифр из [value]. После неё ничего больше не ожидается.
     * Лексикографическое сравнение такой строки эквивалентно сравнению по [LocalTime.compareTo].
     */
    fun toComparableString(value: LocalTime): String {
        // Every field is zero-padded to a fixed width, so the string order matches time order.
        check(value.hour in 0..23)
        val hour = value.hour.toString().padStart(2, '0')

        check(value.minute in 0..59)
        val minute = value.minute.toString().padStart(2, '0')

        check(value.second in 0..59)
        val second = value.second.toString().padStart(2, '0')

        // нанотаймы не поддерживаются, только аналоги милли-таймов

        val millisecondValue = value.nano / 1_000_000
        check(millisecondValue in 0..999)
        // Zero milliseconds are dropped, so 12:30:05 gives "123005". Being a prefix, it still
        // sorts before 12:30:05.250, which gives "123005250".
        val millisecond = if (millisecondValue == 0) "" else millisecondValue.toString().padStart(3, '0')

        return hour + minute + second + millisecond
    }

    /**
     * Восстанавливает значение по его сравниваемому представлению [string]
     */
    fun fromComparableString(string: String): LocalTime {
        // The only valid lengths are 6 (no milliseconds) and 9 (three millisecond digits).
        require(string.length == 6 || string.length == 9)
        val hour = string.substring(0, 2).toInt()
        val minute = string.substring(2, 4).toInt()
        val second = string.substring(4, 6).toInt()
        val nanosecond = if (string.length == 6) 0 else
            string.substring(6, 9).toInt() * 1_000_000
        return LocalTime.of(hour, minute, second, nanosecond)
    }
}
