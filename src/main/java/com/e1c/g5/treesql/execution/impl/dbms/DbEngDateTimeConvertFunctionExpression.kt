/*
 * Builds tree-SQL function nodes that convert date-time or time values to a decimal form for the
 * DbEng DBMS, and decimals back to date-time or time. Three private descriptions each pair a
 * function definition with a conversion type. The companion's extension functions build a node
 * from an operand through the private constructor, which stores that operand as the only
 * parameter. The companion also lists all three descriptions as a description provider. Each
 * definition's getType gives the result type: decimal for the forward conversion, LocalDateTime or
 * LocalTime for the reverse ones.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeDescriptionProvider
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

/**
 * Вспомогательное выражение для преобразования значений типа `LocalDateTime`/`LocalTime` к десятичному
 * представлению, используемому для СУБД DbEng, и обратно.
 */
class DbEngDateTimeConvertFunctionExpression private constructor(description: DescriptionBase) :
    SpecificFunctionExpressionBase(description) {
    /**
     * The cast holds because both constructors accept only a DescriptionBase.
     */
    override val description: DescriptionBase
        get() = super.description as DescriptionBase
    /**
     * The definition comes from the description, so this one class serves all three functions and
     * reports a different name and result type for each.
     */
    override val definition: TreeSqlFunction
        get() = description.definition
    /**
     * The operand is the single parameter at index 0. The secondary constructor fills it; a blank
     * node from createBlank starts without it.
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * Passes the definition's name and a one-element mutable list to init, so the operand setter
     * can later replace index 0 in place.
     */
    private constructor(description: DescriptionBase, operand: IExpression) : this(description) {
        init(definition.name, mutableListOf(operand))
    }

    // Внутренние расширения

    /** Базовое описание выражения; задаёт определение функции и вид требуемого преобразования. */
    abstract class DescriptionBase : FunctionExpressionDescriptionBase() {
        /**
         * Supplies both the name used by init and the getType that computes the node's result
         * type.
         */
        abstract val definition: TreeSqlFunction

        /**
         * Tells the source expression which of its three conversions this node performs.
         */
        abstract val conversionType: DbEngDateTimeConvertSourceExpression.ConversionType

        /**
         * Builds a node without init, so it has no name or operand yet.
         */
        override fun createBlank(): FunctionExpression = DbEngDateTimeConvertFunctionExpression(this)
    }

    /** Дата-время или время возвращается как десятичное число с [dbEngDateTimeFractionalPartLength] цифрами дробной части. */
    private object DateTimeAsDecimalDescription : DescriptionBase() {
        override val definition: TreeSqlFunction
            get() = DateTimeAsDecimalFunction

        override val conversionType: DbEngDateTimeConvertSourceExpression.ConversionType
            get() = DbEngDateTimeConvertSourceExpression.ConversionType.DATE_TIME_AS_DECIMAL
    }

    /** Десятичное число с [dbEngDateTimeFractionalPartLength] цифрами дробной части преобразуется в дату-время. */
    private object DecimalAsDateTimeDescription : DescriptionBase() {
        override val definition: TreeSqlFunction
            get() = DecimalAsDateTimeFunction

        override val conversionType: DbEngDateTimeConvertSourceExpression.ConversionType
            get() = DbEngDateTimeConvertSourceExpression.ConversionType.DECIMAL_AS_DATE_TIME
    }

    /** Десятичное число с [dbEngDateTimeFractionalPartLength] цифрами дробной части преобразуется во время. */
    private object DecimalAsTimeDescription : DescriptionBase() {
        override val definition: TreeSqlFunction
            get() = DecimalAsTimeFunction

        override val conversionType: DbEngDateTimeConvertSourceExpression.ConversionType
            get() = DbEngDateTimeConvertSourceExpression.ConversionType.DECIMAL_AS_TIME
    }

    /** Определение функции преобразования даты-времени или времени в десятичное число. */
    private object DateTimeAsDecimalFunction : TreeSqlFunction("DbEngDateTimeAsDecimal", FunctionSignature(emptyList())) {
        /**
         * Reads the operand's type to choose the decimal precision.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
            // The check guards the operand access below; getType is only valid for nodes of this
            // class.
            check(node is DbEngDateTimeConvertFunctionExpression)
            // Asks the type calculator for the operand's type in the current type system context.
            val operandDomain = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.operand)

            // Для даты-времени нужно больше цифр, чем для времени.
            val wholePartLength = if (operandDomain.typeSet.contains(dependencies.typeMap.localDateTime)) {
                // Any operand whose type set includes LocalDateTime gets 12 whole digits, even if
                // LocalTime is also in the set.
                12
            } else {
                // Every other operand type, such as LocalTime, gets 5 whole digits.
                5
            }

            // The result is a decimal with the chosen whole part and 9 fractional digits. For
            // example, a LocalDateTime operand gives 12 whole and 9 fractional digits.
            return TypeMirrorDomain.create(
                dependencies.typeMap, dependencies.typeMap.decimal,
                DecimalTypeDescriptor.create(wholePartLength, dbEngDateTimeFractionalPartLength),
            )
        }
    }

    /**
     * The result is always LocalDateTime with no descriptor, whatever the operand's type.
     */
    private object DecimalAsDateTimeFunction : TreeSqlFunction("DbEngDecimalAsDateTime", FunctionSignature(emptyList())) {
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.localDateTime, null)
    }

    /**
     * The result is always LocalTime with no descriptor, whatever the operand's type.
     */
    private object DecimalAsTimeFunction : TreeSqlFunction("DbEngDecimalAsTime", FunctionSignature(emptyList())) {
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.localTime, null)
    }

    // Общедоступные расширения

    companion object : IQueryNodeDescriptionProvider {
        /** Количество цифр дробной части в десятичном представлении даты-времени и времени. */
        val dbEngDateTimeFractionalPartLength: Int
            get() = 9

        /**
         * Wraps the receiver as the operand of a date-time-to-decimal node.
         */
        fun IExpression.dbEngDateTimeAsDecimal(): DbEngDateTimeConvertFunctionExpression =
            DbEngDateTimeConvertFunctionExpression(DateTimeAsDecimalDescription, this)

        /**
         * Wraps the receiver as the operand of a decimal-to-date-time node.
         */
        fun IExpression.dbEngDecimalAsDateTime(): DbEngDateTimeConvertFunctionExpression =
            DbEngDateTimeConvertFunctionExpression(DecimalAsDateTimeDescription, this)

        /**
         * Wraps the receiver as the operand of a decimal-to-time node.
         */
        fun IExpression.dbEngDecimalAsTime(): DbEngDateTimeConvertFunctionExpression =
            DbEngDateTimeConvertFunctionExpression(DecimalAsTimeDescription, this)

        // IQueryNodeDescriptionProvider implementation
        override fun getDescriptions(): Collection<IQueryNodeDescription> {
            // Every description object that can create a node of this class appears in this list.
            return listOf(DateTimeAsDecimalDescription, DecimalAsDateTimeDescription, DecimalAsTimeDescription)
        }
    }
}
