/*
 * Declares the language layer's messages as interface methods that return text, each filling its
 * numbered placeholders from its parameters in order; the top-level value gets the one
 * implementation from LocalizableFactory.
 */
package com.e1c.g5.treesql.internal.lang

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

/**
 * Messages of the TreeSQL language layer; the [RuString] text is the default message.
 */
@Localizable
interface ILangMessageList {
    @RuString("Переполнение числа: значение не помещается в заданную разрядность.")
    fun decimal_overflow(): String

    @RuString("Временная таблица \"{0}\" уже существует.")
    fun temp_table_already_exists(name: LongName): String

    @RuString("Таблица \"{0}\" не найдена.")
    fun view_not_found(name: LongName): String

    @RuString("Поле \"{0}\" не найдено.")
    fun field_not_found(name: String): String

    @RuString("Поле \"{0}\" неоднозначно.")
    fun ambiguous_field(name: String): String

    /**
     * The text puts {1}, the operation, before {0}, the table, so the parameter order differs from
     * the order the values are read.
     */
    @RuString("Нет права \"{1}\" на таблицу \"{0}\".")
    fun access_denied(name: LongName, operation: String): String

    /**
     * Both types arrive already rendered as text, the first operand's as {0}.
     */
    @RuString("Несовместимые типы в сравнении: {0} и {1}.")
    fun incompatible_types(first: String, second: String): String

    @RuString("Операция требует значения типа {0}, а не {1}.")
    fun wrong_operand_type(expected: String, actual: String): String

    @RuString("Выражение не поддерживается: {0}.")
    fun unsupported_expression(name: String): String
}

/**
 * The messages of the TreeSQL language layer, created once.
 */
val messages: ILangMessageList = LocalizableFactory.create(ILangMessageList::class.java)
