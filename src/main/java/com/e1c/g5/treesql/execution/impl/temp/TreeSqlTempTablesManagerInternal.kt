package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.misc.ShortName

/** Псевдоним целевой таблицы. */
val TARGET_ALIAS = ShortName.unqualified("T")

/** Имя временной таблицы по умолчанию. */
private const val TEMP_TABLE_DEFAULT_NAME = "TempTable"
