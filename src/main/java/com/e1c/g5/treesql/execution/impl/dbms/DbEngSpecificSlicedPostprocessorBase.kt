/*
 * Rewrites query expression trees for a database engine that holds local date-time and local time
 * values as decimals. Arithmetic and SUM/AVG results are wrapped in a decimal cast, and date-time
 * functions are re-expressed as decimal arithmetic. processFunctionExpression sends each function
 * to a handler by its runtime class. Five of the eight handlers ask the type calculator for the
 * operand type and return the expression unchanged unless that type holds local date-time or local
 * time. Operands are detached, turned into decimals by dbEngDateTimeAsDecimal, reshaped by the
 * private convert helpers, then turned back with dbEngDecimalAsDateTime or dbEngDecimalAsTime
 * where a date-time result is needed.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DurationValueDbConverter
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression.Description.add
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression.Description.divide
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression.Description.modulo
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression.Description.multiply
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression.Description.subtract
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.execution.impl.dbms.DbEngDateTimeConvertFunctionExpression.Companion.dbEngDateTimeAsDecimal
import com.e1c.g5.treesql.execution.impl.dbms.DbEngDateTimeConvertFunctionExpression.Companion.dbEngDecimalAsDateTime
import com.e1c.g5.treesql.execution.impl.dbms.DbEngDateTimeConvertFunctionExpression.Companion.dbEngDecimalAsTime
import com.e1c.g5.treesql.lang.functions.IntPartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression.Days
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateToDateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfYearFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DbDayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer
import org.threeten.bp.LocalDate
import java.math.BigDecimal

/**
 * Open so that singletons such as DbEngSpecificSlicedPostprocessorForSource can pass their own
 * tuple transformer factory; it goes to the base class unchanged, together with five fixed flags.
 */
internal open class DbEngSpecificSlicedPostprocessorBase(
	tupleExpressionTransformer: ((ISlicedPostprocessorDependencies) -> TupleExpressionTransformer)?
) : SlicedPostprocessorBase(
	tupleExpressionTransformer,
	true,
	true,
	true,
	true,
	true
) {

	override fun processArithmeticExpression(
		dependencies: ISlicedPostprocessorDependencies,
		expression: ArithmeticExpression
	): IExpression {
		// The cast target takes its decimal descriptor from the type computed for the whole
		// expression, not from either operand.
		val expectedDescriptor = dependencies
			.typeCalculator
			.getExpressionType(dependencies.typeSystemContext, expression)
			.decimalDescriptor()

		// The original node is detached, and the cast that wraps it becomes the replacement
		// returned to the caller.
		return CastExpression(
			expression.withoutParent(),
			dependencies.typeMap.decimal,
			expectedDescriptor
		)
	}

	override fun processAggregate(
		dependencies: ISlicedPostprocessorDependencies,
		expression: UnaryAggregateExpression
	): IExpression {
		// Every aggregate other than AVG and SUM is returned as is, without a cast.
		if (
			expression.function !in listOf(
				UnaryAggregateFunction.AVG,
				UnaryAggregateFunction.SUM
			)
		) return expression

		val expectedDescriptor = dependencies
			.typeCalculator
			.getExpressionType(dependencies.typeSystemContext, expression)
			.decimalDescriptor()

		return CastExpression(
			expression.withoutParent(),
			dependencies.typeMap.decimal,
			expectedDescriptor
		)
	}

    @Suppress("MemberVisibilityCanBePrivate")
	override fun processFunctionExpression(
		dependencies: ISlicedPostprocessorDependencies,
		expression: FunctionExpression
	): IExpression {
		// Matching is by runtime class, so a subclass of a listed function type also reaches that
		// handler; any other function is returned unchanged.
		return when (expression) {
			is DateTimePartFunctionExpression -> processDateTimePartFunction(dependencies, expression)
			is DbDayOfWeekFunctionExpression -> processDbDayOfWeekFunction(dependencies, expression)
			is DayOfYearFunctionExpression -> processDayOfYearFunction(dependencies, expression)
			is DateTimeAddFunctionExpression -> processDateTimeAddFunction(dependencies, expression)
			is DateTimeDiffFunctionExpression -> processDateTimeDiffFunction(dependencies, expression)
			is DateTimeToDateFunctionExpression -> processDateTimeToDateFunction(dependencies, expression)
			is DateToDateTimeFunctionExpression -> processDateToDateTimeFunction(dependencies, expression)
			is DateTimeToTimeFunctionExpression -> processDateTimeToTimeFunction(dependencies, expression)
			else -> expression
		}
	}

	private fun processDateTimePartFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DateTimePartFunctionExpression
	): IExpression {
		val existedType = dependencies.typeCalculator.getExpressionType(
			dependencies.typeSystemContext,
			expression.operand
		)

		if (existedType.isDateTimeDecimalType(dependencies).not()) return expression

		val operand = expression.operand
			.withoutParent()
			.dbEngDateTimeAsDecimal()

		// With the decimal counted in seconds, the fraction is the part of the current second: for
		// 100.25, modulo 1 gives 0.25, which is 250 milliseconds or 250000000 nanoseconds.
		return when (expression.definition.part) {
			DateTimePart.NANO_OF_SECOND -> operand
				.modulo(1)
				.multiply(BigDecimal.valueOf(1_000_000_000L))
			DateTimePart.MILLI_OF_SECOND -> operand
				.modulo(1)
				.multiply(1000)
			else -> DateTimePartFunctionExpression(
				expression.definition.part.chronoField,
				DbEngDecimalToDateTimeFunctionExpression(operand)
			)
		}
	}

	private fun processDbDayOfWeekFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DbDayOfWeekFunctionExpression
	): IExpression {
		val existedType = dependencies.typeCalculator.getExpressionType(
			dependencies.typeSystemContext,
			expression.operand
		)

		if (existedType.isDateTimeDecimalType(dependencies).not()) return expression

		// The weekday is taken from the date that convertDateTime2ToDate rebuilds from the whole
		// number of days.
		val operand = expression.operand
			.withoutParent()
			.dbEngDateTimeAsDecimal()
			.convertDateTime2ToDate()

		return DbDayOfWeekFunctionExpression(operand)
	}

	private fun processDayOfYearFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DayOfYearFunctionExpression
	): IExpression {
		val existedType = dependencies.typeCalculator.getExpressionType(
			dependencies.typeSystemContext,
			expression.operand
		)

		if (existedType.isDateTimeDecimalType(dependencies).not()) return expression

		val operand = expression.operand
			.withoutParent()
			.dbEngDateTimeAsDecimal()
			.convertDateTime2ToDate()

		return DayOfYearFunctionExpression(operand)
	}

	private fun processDateTimeAddFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DateTimeAddFunctionExpression
	): IExpression {
		val existedType = dependencies.typeCalculator.getExpressionType(
			dependencies.typeSystemContext,
			expression.operand
		)

		if (existedType.isDateTimeDecimalType(dependencies).not()) return expression

		val operand = expression
			.operand
			.withoutParent()
			.dbEngDateTimeAsDecimal()

		val amount = expression
			.amount
			.withoutParent()

		// Each case yields a decimal count of seconds; the result is turned back into a date-time
		// or time below.
		val shifted = when (expression.definition.part) {
			// Adding nanoseconds is not rewritten and raises UnsupportedOperationException.
			DateTimePart.NANO_OF_SECOND -> throw UnsupportedOperationException()
			// Milliseconds become fractional seconds: an amount of 1500 adds 1.5.
			DateTimePart.MILLI_OF_SECOND -> operand.add(amount.divide(1000))
			DateTimePart.SECOND_OF_MINUTE -> operand.add(amount)
			// The amount is scaled by the length of the field's base unit in seconds: with a base
			// unit of an hour, an amount of 2 adds 7200.
			DateTimePart.MINUTE_OF_HOUR,
			DateTimePart.HOUR_OF_DAY,
			DateTimePart.DAY_OF_MONTH -> operand.add(
				amount.multiply(
				expression.definition.part.chronoField.baseUnit.duration.seconds.toInt()
			))
			DateTimePart.MONTH_OF_YEAR,
			DateTimePart.YEAR -> {
				// months and years vary in length, so the date part is shifted as a date and the time part is kept
				val operation = DateTimeAddFunctionExpression(
					expression.definition.part,
					operand.convertDateTime2ToDate(),
					amount
				).convertDateToDateTime2()

				// A deep copy is needed because operand already sits inside the date conversion
				// above. The cast succeeds only while dbEngDateTimeAsDecimal yields a
				// DbEngDateTimeConvertFunctionExpression.
				operation.add(
					(operand.deepCopyRaw(true) as DbEngDateTimeConvertFunctionExpression)
						.convertDateTime2ToTime()
				)
			}
		}

		// The guard above admits only local date-time or local time, so a type without local
		// date-time is converted back as a time.
		return if (existedType.typeSet.contains(dependencies.typeMap.localDateTime)) {
			shifted.dbEngDecimalAsDateTime()
		} else {
			shifted.dbEngDecimalAsTime()
		}
	}

	private fun processDateTimeDiffFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DateTimeDiffFunctionExpression
	): IExpression {
		val firstOperandExistedType = dependencies.typeCalculator.getExpressionType(
			dependencies.typeSystemContext,
			expression.firstOperand
		)

		val secondOperandExistedType = dependencies.typeCalculator.getExpressionType(
			dependencies.typeSystemContext,
			expression.secondOperand
		)

		// The rewrite runs if either operand is a decimal date-time; the other may then be a local
		// date, and any other type fails in getDateTime2Operand.
		if (firstOperandExistedType.isDateTimeDecimalType(dependencies).not()
			&& secondOperandExistedType.isDateTimeDecimalType(dependencies).not()
		) return expression

		val firstOperand = getDateTime2Operand(
			dependencies,
			firstOperandExistedType,
			expression.firstOperand.withoutParent()
		)

		val secondOperand = getDateTime2Operand(
			dependencies,
			secondOperandExistedType,
			expression.secondOperand.withoutParent()
		)

		// The difference in seconds is divided by the unit's duration in the form
		// G5DurationValueDbConverter stores. IntPartFunctionExpression keeps the integer part, so
		// a partial unit does not count.
		return IntPartFunctionExpression(
			secondOperand.subtract(firstOperand)
				.divide(G5DurationValueDbConverter.convertToDb(expression.definition.chronoField.baseUnit.duration))
		)
	}

	private fun processDateTimeToDateFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DateTimeToDateFunctionExpression
	): IExpression {
		// No type check here: the operand is always treated as a decimal date-time and cut down to
		// its date.
		return expression
			.operand
			.withoutParent()
			.dbEngDateTimeAsDecimal()
			.convertDateTime2ToDate()
	}

	private fun processDateToDateTimeFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DateToDateTimeFunctionExpression
	): IExpression {
		return expression
			.operand
			.withoutParent()
			.convertDateToDateTime2()
			.dbEngDecimalAsDateTime()
	}

	private fun processDateTimeToTimeFunction(
		dependencies: ISlicedPostprocessorDependencies,
		expression: DateTimeToTimeFunctionExpression
	): IExpression {
		return expression
			.operand
			.withoutParent()
			.dbEngDateTimeAsDecimal()
			.convertDateTime2ToTime()
			.dbEngDecimalAsTime()
	}

	private fun TypeMirrorDomain.isDateTimeDecimalType(
		dependencies: ISlicedPostprocessorDependencies,
	): Boolean {
		// Either type qualifies; a union type holding one of them counts as decimal.
		return this.typeSet.contains(dependencies.typeMap.localDateTime)
			|| this.typeSet.contains(dependencies.typeMap.localTime)
	}

	/**
	 * Brings both sides of a difference to seconds since 0001-01-01. A local date becomes its
	 * midnight value, and any type that is neither a decimal date-time nor a local date raises
	 * UnsupportedOperationException.
	 */
	private fun getDateTime2Operand(
		dependencies: ISlicedPostprocessorDependencies,
		operandType: TypeMirrorDomain,
		operand: IExpression,
	): IExpression {
		return when {
			operandType.isDateTimeDecimalType(dependencies) -> operand.dbEngDateTimeAsDecimal()
			operandType.typeSet.contains(dependencies.typeMap.localDate) -> operand
				.convertDateToDateTime2()

			else -> throw UnsupportedOperationException()
		}
	}

	// Decimal date-time value is a number of seconds since 0001-01-01; keeps only the seconds within the day
	private fun IExpression.convertDateTime2ToTime(): ArithmeticExpression {
		// The receiver is used twice, once directly and once inside the integer-part term, so the
		// second use needs its own copy. Example: 262800.5 / 86400 has integer part 3, 3 * 86400 =
		// 259200, leaving 3600.5.
		val copy = deepCopyRaw(true)

		return subtract(
			IntPartFunctionExpression(copy.divide(SECONDS_IN_DAY))
				.multiply(SECONDS_IN_DAY)
		)
	}

	// Adds the whole number of days to 0001-01-01
	private fun IExpression.convertDateTime2ToDate(): DateTimeAddFunctionExpression {
		// Example: 262800.5 / 86400 has integer part 3, giving 0001-01-04; the time of day is
		// dropped.
		val targetDate = LocalDate.of(1, 1, 1)

		return DateTimeAddFunctionExpression(
			DateTimePart.DAY_OF_MONTH,
			ConstantExpression.arbitrary(targetDate),
			IntPartFunctionExpression(divide(SECONDS_IN_DAY))
		)
	}

	// Number of days since 0001-01-01 converted to seconds
	private fun IExpression.convertDateToDateTime2(): IExpression {
		// Example: 0001-01-04 is 3 days after the base date, giving 3 * 86400 = 259200. This is
		// the inverse of convertDateTime2ToDate for whole days.
		val targetDate = LocalDate.of(1, 1, 1)

		return DateTimeDiffFunctionExpression(
			Days,
			ConstantExpression.arbitrary(targetDate),
			this
		).multiply(SECONDS_IN_DAY)
	}

	private companion object {
		/**
		 * Used by all three convert helpers to move between days and seconds.
		 */
		private const val SECONDS_IN_DAY = 86400
	}
}
