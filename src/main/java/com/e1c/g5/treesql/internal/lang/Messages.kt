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
}

/**
 * The messages of the TreeSQL language layer, created once.
 */
val messages: ILangMessageList = LocalizableFactory.create(ILangMessageList::class.java)
