/*
 * Rewrites nodes of a sliced query's expression tree into forms suited to MsSql. Decimal
 * arithmetic and SUM/AVG results are cast back to their calculated decimal type, with divisors or
 * AVG operands widened first. Pack and extract nodes become calls to dbo scalar functions that
 * write components into one delimited string and read them back. Some date-time add calls and
 * millisecond diff calls are split into a whole-day part plus a remainder. The object passes
 * itself to the base through a TupleExpressionTransformer whose callback is processExpression.
 * Nodes moved under a new parent are detached with withoutParent, and a node used in a second
 * place is deepCopied.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.misc.zipAll
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToTimeFunctionExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer
import java.math.BigDecimal

/**
 * Adjusts sliced query expressions to account for the specific features of MsSql
 */
internal object MsSqlSpecificSlicedPostprocessor : SlicedPostprocessorBase(
    { dependencies -> TupleExpressionTransformer(
        dependencies.typeCalculator,
        dependencies.slicedParameters
    ) { MsSqlSpecificSlicedPostprocessor.processExpression(dependencies, it) } },
    true,
    true,
    true,
    true,
    true,
) {
    // Wraps every arithmetic node in a cast to the decimal type that the type calculator gives for
    // the whole expression, so the database's own result precision and scale are replaced by the
    // calculated ones.
    override fun processArithmeticExpression(
        dependencies: ISlicedPostprocessorDependencies, expression: ArithmeticExpression
    ): IExpression {
        // This is read before processDivision changes node.second, so the cast targets the type of
        // the expression as written. There is no !! here, unlike the other lookups, so a null
        // descriptor is passed through to CastExpression.
        val expectedDescriptor =
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression)
            .decimalDescriptor()

        // Only division needs its divisor changed. Other operations get the outer cast alone.
        if (expression.operation == ArithmeticOperation.DIVISION) {
            // Changes expression in place by replacing its second operand. The return value is not
            // used.
            processDivision(dependencies, expression)
        }

        return CastExpression(expression.withoutParent(), dependencies.typeMap.decimal, expectedDescriptor)
    }

    // The result scale computed here is first.fractionalPartLength + second.length + 1, the scale
    // part of MsSql's rule for decimal division. When that falls short of one digit more than the
    // calculated result needs, the divisor is cast to a longer type so the server keeps enough
    // fractional digits before the outer cast rounds.
    private fun processDivision(dependencies: ISlicedPostprocessorDependencies, node: ArithmeticExpression) {
        val descriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node).decimalDescriptor()!!
        // One extra fractional digit beyond the target, so the outer cast in
        // processArithmeticExpression has a digit to round from.
        val expectedFractionalLength = descriptor.fractionalPartLength + 1

        val firstDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.first) .decimalDescriptor()!!

        val secondDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.second).decimalDescriptor()!!

        // Example: the dividend has 2 fractional digits and the divisor has length 5. The server
        // scale is then 2 + 5 + 1 = 8.
        val resultFractionalLength = firstDescriptor.fractionalPartLength + secondDescriptor.length + 1

        // Continuing the example, a result descriptor with 10 fractional digits gives an expected
        // length of 11. 8 < 11, so the increment is 3.
        if (resultFractionalLength < expectedFractionalLength) {
            val increment = expectedFractionalLength - resultFractionalLength
            // Only the divisor's integer part grows, by the increment. With integer part 3 it
            // becomes 6 and its fractional part is unchanged, which raises the divisor length and
            // so the server scale by exactly the increment.
            val qualifier = DecimalTypeDescriptor.create(secondDescriptor.integerPartLength + increment,
                secondDescriptor.fractionalPartLength)
            // The old divisor is detached before it is wrapped, because the cast becomes its new
            // parent.
            node.second = CastExpression(node.second.withoutParent(), dependencies.typeMap.decimal, qualifier)
        }
    }

    // Applies only to AVG and SUM, whose results get cast to the calculated decimal type. AVG also
    // gets its operand widened beforehand. Other aggregates are returned unchanged.
    override fun processAggregate(
        dependencies: ISlicedPostprocessorDependencies,
        expression: UnaryAggregateExpression
    ): IExpression {
        if (expression.function != UnaryAggregateFunction.AVG && expression.function != UnaryAggregateFunction.SUM) {
            return expression
        }

        // The !! makes a non-decimal SUM or AVG result fail here with a NullPointerException.
        val expectedDescriptor = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression)
            .decimalDescriptor()!!

        // Only AVG divides internally, so only its operand is widened to give the average one
        // fractional digit more than the target.
        if (expression.function == UnaryAggregateFunction.AVG) {
            val operandDescriptor =
                dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.operand)
                    .decimalDescriptor()!!
            val expectedFractionalLength = expectedDescriptor.fractionalPartLength + 1
            // Example: an expected (integer 10, fraction 2) result gives a target fraction of 3.
            // An operand with 2 fractional digits is cast to (10, 3), while an operand with 3 or
            // more is left alone. The operand's own integer part is not kept; the expected one is
            // used.
            if (operandDescriptor.fractionalPartLength < expectedFractionalLength) {
                expression.operand = CastExpression(
                    expression.operand.withoutParent(),
                    dependencies.typeMap.decimal,
                    DecimalTypeDescriptor.create(
                        expectedDescriptor.integerPartLength,
                        expectedFractionalLength
                    )
                )
            }
        }

        // Runs for both SUM and AVG, after any change to the operand.
        return CastExpression(expression.withoutParent(), dependencies.typeMap.decimal, expectedDescriptor)
    }

    // Turns a pack into one string expression. The values are zipped with their descriptions, each
    // value is encoded by packComponent, and every component, the last one included, is followed
    // by the delimiter. For values a and b the result is ((enc(a) + d) + (enc(b) + d)). An empty
    // pack makes reduce throw.
    override fun processDbPackExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: DbPackExpression
    ): IExpression = node.values.asSequence().zipAll(node.packDescription.asSequence()).map { (operand, description) ->
        ConcatenationExpression(
            packComponent(operand.withoutParent(), description),
            componentDelimiter()
        )
    }.reduce { acc, expression -> ConcatenationExpression(acc, expression) }

    // Builds a fresh argumentless call on each use, so each component owns its own delimiter node.
    // Its type is a non-nullable unlimited string.
    fun componentDelimiter(): IExpression =
        DbArbitraryFunctionExpression(
            "dbo.CS2_GET_VALUE_DELIMITER",
            mutableListOf(),
            TypeMirrorDomain.create(DB_TYPE_MAP, false, DB_TYPE_MAP.string, StringTypeDescriptor.create(Length.Unlimited, false))
        )

    // Picks a dbo encoding function by the component's primitive nature and wraps the operand in
    // it. The result type is an unlimited string, nullable as the description says. The check
    // throws IllegalStateException for a non-primitive type mirror.
    fun packComponent(operand: IExpression, description: PackComponentDescription): IExpression {
        val type = description.type
        check(type is PrimitiveTypeMirror)

        return when (type.nature) {
            // These natures have no encoding and fail at query rewrite time with
            // UnsupportedOperationException.
            PrimitiveTypeNature.Undefined,
            PrimitiveTypeNature.Long,
            PrimitiveTypeNature.Boolean,
            PrimitiveTypeNature.Instant,
            PrimitiveTypeNature.Duration,
            PrimitiveTypeNature.Type,
            PrimitiveTypeNature.Uuid,
            PrimitiveTypeNature.V8ReferenceId
                -> throw UnsupportedOperationException("Unsupported pack component $type")
            // A Null component contributes only an empty string constant, so only its delimiter
            // marks its place. The operand is dropped.
            PrimitiveTypeNature.Null -> ConstantExpression.Description.stringConst("")
            PrimitiveTypeNature.Decimal -> {
                val descriptor = description.descriptor
                // Unlike the check above, require throws IllegalArgumentException when the
                // descriptor does not match the nature.
                require(descriptor is DecimalTypeDescriptor)
                // The function is chosen per scale. A descriptor with 4 fractional digits calls
                // dbo.DECIMAL_38_4_TO_CS2, and the matching reader in getComponentExpression uses
                // the same number.
                val functionName = "dbo.DECIMAL_38_${descriptor.fractionalPartLength}_TO_CS2"

                DbArbitraryFunctionExpression(
                    functionName,
                    mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP,
                        description.nullable,
                        DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
            PrimitiveTypeNature.String -> {
                val descriptor = description.descriptor
                // The descriptor is only type-checked here. Its length does not change the call,
                // unlike on the reading side, where a limited length is required.
                require(descriptor is StringTypeDescriptor)

                DbArbitraryFunctionExpression(
                    "dbo.STRING_TO_CS2",
                    mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP,
                        description.nullable,
                        DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
            PrimitiveTypeNature.Binary -> {
                val descriptor = description.descriptor
                // As for strings, only the descriptor's type is checked.
                require(descriptor is BinaryTypeDescriptor)

                DbArbitraryFunctionExpression(
                    "dbo.BINARY_TO_CS2",
                    mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP,
                        description.nullable,
                        DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
            // Integer and the three date-time natures need no descriptor. Each maps to a single
            // fixed function.
            PrimitiveTypeNature.Integer -> {
                DbArbitraryFunctionExpression(
                    "dbo.INT_TO_CS2", mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP, description.nullable, DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
            PrimitiveTypeNature.LocalDate -> {
                DbArbitraryFunctionExpression(
                    "dbo.DATE_TO_CS2", mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP, description.nullable, DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
            PrimitiveTypeNature.LocalTime -> {
                DbArbitraryFunctionExpression(
                    "dbo.TIME_TO_CS2", mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP, description.nullable, DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
            PrimitiveTypeNature.LocalDateTime -> {
                DbArbitraryFunctionExpression(
                    "dbo.DATETIME2_TO_CS2", mutableListOf(operand.withoutParent()),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP, description.nullable, DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )
            }
        }
    }

    // Replaces an extract with decoding of the component at node.index. Its description, and so
    // its type, comes from the pack description at that same index. An index outside
    // packDescription throws.
    override fun processDbExtractExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: DbExtractExpression
    ): IExpression {
        val resultDescription = node.packDescription[node.index]
        return getComponentExpression(resultDescription, node.pack.withoutParent(), node.index)
    }

    // Only date-time add and date-time diff calls are rewritten. Any other function node is
    // returned as is.
    override fun processFunctionExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: FunctionExpression
    ): IExpression = when (expression) {
        is DateTimeAddFunctionExpression -> processDateTimeAddFunction(dependencies, expression)
        is DateTimeDiffFunctionExpression -> processDateTimeDiffFunction(dependencies, expression)
        else -> expression
    }

    // Rewrites adding milliseconds or seconds to a local date-time into adding whole days first
    // and then the remaining smaller units.
    private fun processDateTimeAddFunction(
        dependencies: ISlicedPostprocessorDependencies,
        expression: DateTimeAddFunctionExpression
    ): IExpression {
        // Other parts, such as days or months, are left to the database as written.
        if (expression.definition.part != DateTimePart.MILLI_OF_SECOND
            && expression.definition.part != DateTimePart.SECOND_OF_MINUTE) {
            return expression
        }

        // Only local date time operands are rewritten
        val type = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.operand)
        // The check is on the operand's type set containing localDateTime. Date-only or time-only
        // operands are not rewritten.
        if (!type.typeSet.contains(dependencies.typeMap.localDateTime)) {
            return expression
        }

        val operand = expression.operand.withoutParent()
        val amount = expression.amount.withoutParent()

        // Number of units in one day: 86,400,000 milliseconds or 86,400 seconds.
        val perDay = if (expression.definition.part == DateTimePart.MILLI_OF_SECOND)
            BigDecimal.valueOf(1000L * 60L * 60L * 24L)
        else
            BigDecimal(60 * 60 * 24)

        // Builds add(part, add(DAY_OF_MONTH, operand, amount / perDay), amount mod perDay).
        // Example with integer division: adding 90,000 seconds becomes adding 1 day and then 3,600
        // seconds.
        return DateTimeAddFunctionExpression(
            expression.definition.part,
            DateTimeAddFunctionExpression(
                DateTimePart.DAY_OF_MONTH,
                operand,
                ArithmeticExpression.Description.divide(amount, ConstantExpression.Description.number(perDay))
            ),
            ArithmeticExpression.Description.modulo(
                amount.deepCopy(),
                ConstantExpression.Description.number(perDay)
            )
        )
    }


    // Rewrites a millisecond difference on servers older than MsSql 2016 into a day difference
    // scaled to milliseconds plus the millisecond difference of the time-of-day parts.
    private fun processDateTimeDiffFunction(
        dependencies: ISlicedPostprocessorDependencies,
        expression: DateTimeDiffFunctionExpression
    ): IExpression {
        if (isMsSql2016OrHigher(dependencies.dbmsVersion)
            || expression.description !is DateTimeDiffFunctionExpression.Milliseconds) {
            // Only millisecond differences before MsSql 2016 are split into days and time of day
            return expression
        }

        val firstOperandType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.firstOperand)
        val secondOperandType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.secondOperand)

        // Both operands must allow localDateTime. Example: if Days gives 2 and the time-of-day
        // difference gives -3,600,000, the result is 2 × 86,400,000 − 3,600,000 = 169,200,000.
        if (firstOperandType.contains(dependencies.typeMap.localDateTime)
            && secondOperandType.contains(dependencies.typeMap.localDateTime)) {
            return ArithmeticExpression.Description.add(
                ArithmeticExpression.Description.multiply(
                    DateTimeDiffFunctionExpression(
                        DateTimeDiffFunctionExpression.Days,
                        expression.firstOperand.withoutParent(),
                        expression.secondOperand.withoutParent(),
                    ),
                    BigDecimal.valueOf(1000L * 60L * 60L * 24L)
                ),
                DateTimeDiffFunctionExpression(
                    DateTimeDiffFunctionExpression.Milliseconds,
                    DateTimeToTimeFunctionExpression(DateTimeToTimeFunctionExpression.Description, expression.firstOperand.deepCopy()),
                    DateTimeToTimeFunctionExpression(DateTimeToTimeFunctionExpression.Description, expression.secondOperand.deepCopy()),
                ),
            )
        }

        // Checked after the date-time case. Plain dates have no time of day, so the day difference
        // times 86,400,000 is the whole result.
        if(firstOperandType.contains(dependencies.typeMap.localDate)
            && secondOperandType.contains(dependencies.typeMap.localDate)) {
            return ArithmeticExpression.Description.multiply(
                DateTimeDiffFunctionExpression(
                    DateTimeDiffFunctionExpression.Days,
                    expression.firstOperand.withoutParent(),
                    expression.secondOperand.withoutParent(),
                ),
                BigDecimal.valueOf(1000L * 60L * 60L * 24L)
            )
        }

        // Millisecond differences whose operands fit neither case above are left as they are.
        return expression
    }

    // Reads the component at index out of the packed string and converts it back to the type the
    // pack description gives. It is the inverse, per nature, of packComponent.
    private fun getComponentExpression(
        componentDescription: PackComponentDescription,
        pack: IExpression,
        index: Int
    ): IExpression {
        val type = componentDescription.type
        check(type is PrimitiveTypeMirror)

        // The index is passed as a number constant. This string call is the argument for each
        // converting call below, and its nullability follows the component description.
        val componentString = DbArbitraryFunctionExpression(
            "dbo.CS2_GET_TUPLE_COMPONENT",
            mutableListOf(pack.withoutParent(), ConstantExpression.Description.number(index)),
            TypeMirrorDomain.create(
                DB_TYPE_MAP, componentDescription.nullable, DB_TYPE_MAP.string, StringTypeDescriptor.create(Length.Unlimited, false)
            )
        )

        val descriptor = componentDescription.descriptor

        return when (type.nature) {
            PrimitiveTypeNature.Undefined,
            PrimitiveTypeNature.Long,
            PrimitiveTypeNature.Boolean,
            PrimitiveTypeNature.Instant,
            PrimitiveTypeNature.Duration,
            PrimitiveTypeNature.Type,
            PrimitiveTypeNature.Uuid,
            PrimitiveTypeNature.V8ReferenceId
            -> throw UnsupportedOperationException("Unsupported pack component $type")
            // Null components are not read from the pack. They become a null constant, matching
            // the empty string written by packComponent.
            PrimitiveTypeNature.Null -> ConstantExpression.Description.nullConst()
            PrimitiveTypeNature.Decimal -> {
                check(descriptor is DecimalTypeDescriptor)

                // The reader is chosen by scale and returns decimal(38 − f, f). Example: f = 4
                // calls dbo.CS2_TO_DECIMAL_38_4 typed (34, 4). The cast then narrows it to the
                // declared descriptor.
                val functionName = "dbo.CS2_TO_DECIMAL_38_${descriptor.fractionalPartLength}"
                val valueExpression = DbArbitraryFunctionExpression(
                    functionName,
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP,
                        componentDescription.nullable,
                        DB_TYPE_MAP.decimal,
                        DecimalTypeDescriptor.create(38 - descriptor.fractionalPartLength, descriptor.fractionalPartLength)
                    )
                )

                CastExpression(valueExpression, DB_TYPE_MAP.decimal, descriptor)
            }
            PrimitiveTypeNature.String -> {
                check(descriptor is StringTypeDescriptor)

                // Reading needs a limited length, since the value is read as an unlimited string
                // and then cast to that declared length. An unlimited string descriptor fails with
                // IllegalStateException.
                check(descriptor.length is Length.Limited)
                val valueExpression = DbArbitraryFunctionExpression(
                    "dbo.CS2_TO_STRING",
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP,
                        componentDescription.nullable,
                        DB_TYPE_MAP.string,
                        StringTypeDescriptor.create(Length.Unlimited, false)
                    )
                )

                CastExpression(valueExpression, DB_TYPE_MAP.string, descriptor)
            }
            PrimitiveTypeNature.Binary -> {
                check(descriptor is BinaryTypeDescriptor)

                // Binary follows the same rule as strings: a limited declared length is required,
                // and the value is read unlimited and then cast to it.
                check(descriptor.length is Length.Limited)
                val valueExpression = DbArbitraryFunctionExpression(
                    "dbo.CS2_TO_BINARY",
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP,
                        componentDescription.nullable,
                        DB_TYPE_MAP.binary,
                        BinaryTypeDescriptor.create(Length.Unlimited)
                    )
                )

                CastExpression(valueExpression, DB_TYPE_MAP.binary, descriptor)
            }
            // Integer and the three date-time readers already return the target database type, so
            // no cast is added for them.
            PrimitiveTypeNature.Integer -> {
                DbArbitraryFunctionExpression(
                    "dbo.CS2_TO_INT",
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(
                        DB_TYPE_MAP, componentDescription.nullable, DB_TYPE_MAP.integer
                    )
                )
            }
            PrimitiveTypeNature.LocalDate -> {
                DbArbitraryFunctionExpression(
                    "dbo.CS2_TO_DATE",
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(DB_TYPE_MAP, componentDescription.nullable, DB_TYPE_MAP.localDate)
                )
            }
            PrimitiveTypeNature.LocalTime -> {
                DbArbitraryFunctionExpression(
                    "dbo.CS2_TO_TIME",
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(DB_TYPE_MAP, componentDescription.nullable, DB_TYPE_MAP.localTime)
                )
            }
            PrimitiveTypeNature.LocalDateTime -> {
                DbArbitraryFunctionExpression(
                    "dbo.CS2_TO_DATETIME2",
                    mutableListOf(componentString),
                    TypeMirrorDomain.create(DB_TYPE_MAP, componentDescription.nullable, DB_TYPE_MAP.localDateTime)
                )
            }
        }
    }
}
