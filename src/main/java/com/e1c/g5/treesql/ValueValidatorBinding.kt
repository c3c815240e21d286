package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.sameName
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import java.math.BigDecimal

/**
 * Checks a value computed from the statement before the statement runs.
 */
fun interface ISingleValueValidator {
    /** Throws when [value] is not acceptable. */
    fun validate(value: Any?)
}

/**
 * Checks a pair of values computed from the statement before the statement runs.
 */
fun interface IValuePairValidator {
    /** Throws when the pair [first], [second] is not acceptable. */
    fun validate(first: Any?, second: Any?)
}

/**
 * Ties expressions of a statement (constants or parameters) to a validator of their values.
 */
sealed class ValueValidatorBinding

/**
 * The value of [value] is checked by [validator].
 */
data class SingleValueValidatorBinding(
    val value: IExpression,
    val validator: ISingleValueValidator
) : ValueValidatorBinding()

/**
 * The values of [first] and [second] are checked together by [validator].
 */
data class ValuePairValidatorBinding(
    val first: IExpression,
    val second: IExpression,
    val validator: IValuePairValidator
) : ValueValidatorBinding()

/**
 * Registers in [context] a check of each constant or parameter that [statement] (INSERT VALUES or UPDATE) assigns to a
 * decimal field: a value with more integer digits than the field holds is refused with `decimal_overflow`.
 */
fun registerFieldValueValidators(context: TreeSqlDomainFacility.Context, statement: IStatement) {
    /**
     * Pairs each assigned field name with its value expression; an insert value that is not an
     * expression pairs with null and is skipped below. Other statements get no checks.
     */
    val (table, assignments) = when (statement) {
        is InsertValuesStatement -> statement.table to statement.rows.flatMap { row ->
            statement.fields.zip(row) { field, value -> field to (value as? ExpressionInsertValue)?.expression }
        }
        is UpdateStatement -> statement.target.name to statement.set.filterIsInstance<SetExpressionsFieldValue>()
            .flatMap { it.fields.zip(it.expressions) }
        else -> return
    }
    val view = context.findView(table, statement)
    for ((name, value) in assignments) {
        // Only constants and parameters have a value that can be checked before the statement
        // runs.
        if (value !is ConstantExpression && value !is ParameterExpression) continue
        // A name with no matching field is skipped, not reported here.
        val field = view.fields.firstOrNull { sameName(it.name, name) } ?: continue
        // Only fields whose type has a decimal descriptor get a check.
        val digits = context.typeCalculator.getFieldType(field).decimalDescriptor()?.integerPartLength ?: continue
        // Integer digits are precision minus scale: 12345.67 has 7 − 2 = 5 and is refused when the
        // field holds 4. NULL and non-decimal values pass.
        context.valueValidatorBindings.registerBinding(SingleValueValidatorBinding(value.deepCopy()) { v ->
            if (v is BigDecimal && v.precision() - v.scale() > digits) throw TreeSqlComputationException(messages.decimal_overflow())
        })
    }
}
