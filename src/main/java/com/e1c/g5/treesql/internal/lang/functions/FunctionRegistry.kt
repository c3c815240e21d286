/*
 * Resolves TreeSQL function names to the descriptions of their call nodes and declares the error
 * messages for function calls. The registry builds one map when it is created: a fixed list of
 * descriptions, plus two descriptions for each date-time part. Each map key is the lower-cased
 * name of the definition carried by a blank node of that description. Lookups lower-case the
 * requested name before reading the map. The messages come from a localizable interface whose
 * Russian annotations give the default texts.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.lang.functions.*
import com.e1c.g5.treesql.lang.functions.datetime.*

/**
 * The functions of `lang.functions`, found by the names of their definitions in any case.
 */
class FunctionRegistry : IFunctionRegistry {
    // Each key is taken from a blank node, which must be a SpecificFunctionExpressionBase for the
    // cast to succeed. associateBy keeps the last description when two share a lower-cased name.
    private val functions: Map<String, FunctionExpressionDescriptionBase> = (listOf(
        IsNullFunctionExpression, FirstNotNullFunctionExpression, RoundFunctionExpression, TruncFunctionExpression,
        IntPartFunctionExpression, StringLengthFunctionExpression, ByteSizeFunctionExpression,
        DbSubstringFunctionExpression, DateTimeFunctionExpression, DateTimeConstructionFunctionExpression,
        DateTimePartChangeFunctionExpression, DateTimePeriodStartFunctionExpression, DateTimePeriodEndFunctionExpression,
        DateTimeToDateFunctionExpression, DateTimeToTimeFunctionExpression, DateToDateTimeFunctionExpression,
        DateTimeToInstantFunctionExpression, InstantToDateTimeFunctionExpression, DayOfWeekFunctionExpression,
        DayOfYearFunctionExpression, DbDayOfWeekFunctionExpression, DbChangeTimeZoneFunctionExpression,
        DateTimeDiffFunctionExpression.Days, DateTimeDiffFunctionExpression.Milliseconds
    ) + DateTimePart.values().flatMap { part ->
        val none = ConstantExpression::nullConst
        // The nodes exist only to reach their descriptions, so they get NULL constants as
        // operands; each part adds one add-function and one part-extraction function.
        listOf(DateTimeAddFunctionExpression(part, none(), none()).description, DateTimePartFunctionExpression(part.chronoField, none()).description)
    }).associateBy { (it.createBlank() as SpecificFunctionExpressionBase).definition.name.lowercase() }

    // The lookup ignores case: "IsNull" and "ISNULL" both read the key "isnull".
    override fun findFunction(name: String): FunctionExpressionDescriptionBase? = functions[name.lowercase()]
}

/** Messages of function calls; the [RuString] text is the default message. */
@Localizable
interface IFunctionMessageList {
    /**
     * {0} is the function name.
     */
    @RuString("Функция \"{0}\" не найдена.")
    fun function_not_found(name: String): String

    /**
     * {0} is the function name, {1} is the parameter list as text, and {2} is the number of
     * arguments passed.
     */
    @RuString("Функция \"{0}\" ожидает параметры ({1}), а передано {2}.")
    fun wrong_argument_count(name: String, parameters: String, count: Int): String

    /**
     * Placeholders follow argument order, so {1} is the parameter and {0} is the function, even
     * though the parameter comes first in the text.
     */
    @RuString("Параметр \"{1}\" функции \"{0}\" должен быть целым числом.")
    fun integer_argument_expected(name: String, parameter: String): String
}

/** The messages of function calls, created once. */
val functionMessages: IFunctionMessageList = LocalizableFactory.create(IFunctionMessageList::class.java)
