// Stand-in for the outside DMF framework's expression factory (can't be had here): makes the nodes of expression trees.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.aggregate.SourceAggregateFunction;
import com._1c.dmf.sql.SqlType;
import java.util.List;
import java.util.Set;
import java8.util.function.Function;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.temporal.ChronoField;

/**
 * Makes the nodes of expression trees over source rows. Several operations have two names (e.g. {@code eq}/{@code
 * notEq}, {@code plus}/{@code add}); both make the same node.
 */
public final class SourceExpressions {
    private SourceExpressions() {
    }

    // Values and columns

    /** {@code value} as a constant; NULL for null. */
    public static SourceExpression constant(Object value) {
        return value == null ? new NullSourceExpression() : new ConstantSourceExpression(value);
    }

    /** The column {@code column} of the source known as {@code source}. */
    public static ColumnSourceExpression column(SourceIdentifier source, SourceIdentifier column) {
        return new ColumnSourceExpression(source, column);
    }

    /** The column named {@code column} of the source named {@code source}. */
    public static ColumnSourceExpression column(String source, String column) {
        return new ColumnSourceExpression(SourceIdentifier.sourceName(source), SourceIdentifier.sourceName(column));
    }

    /** The field {@code column} of the documents of the NoSQL source known as {@code source}. */
    public static SourceExpression noSqlColumnPrecursorSourceExpression(SourceIdentifier source, OrderedColumns.Column<Class<?>> column) {
        return new NoSqlColumnPrecursorSourceExpression(source, column);
    }

    // Logic

    /** {@code left AND right}. */
    public static AndSourceExpression and(BooleanSourceExpression left, BooleanSourceExpression right) {
        return new AndSourceExpression(left, right);
    }

    /** {@code left OR right}. */
    public static OrSourceExpression or(BooleanSourceExpression left, BooleanSourceExpression right) {
        return new OrSourceExpression(left, right);
    }

    /** {@code NOT operand}. */
    public static BooleanSourceExpression not(BooleanSourceExpression operand) {
        return new NotSourceExpression(operand);
    }

    /** {@code operand IS NULL}. */
    public static IsNullSourceExpression isNull(SourceExpression operand) {
        return new IsNullSourceExpression(operand);
    }

    /** {@code operand IS NOT NULL}. */
    public static NotNullSourceExpression notNull(SourceExpression operand) {
        return new NotNullSourceExpression(operand);
    }

    /** {@code operand} converted to a boolean. */
    public static BooleanSourceExpression castToBool(SourceExpression operand) {
        return new CastToBoolSourceExpression(operand);
    }

    /** {@code EXISTS (source)}. */
    public static ExistsSourceExpression exists(Source source) {
        return new ExistsSourceExpression(source);
    }

    /** {@code check IN (values)}. */
    public static BooleanSourceExpression in(SourceExpression check, Set<SourceExpression> values) {
        return new InListSourceExpression(check, values);
    }

    /** {@code check IN (source)}, the source having one column. */
    public static BooleanSourceExpression in(SourceExpression check, Source source) {
        return new InSelectSourceExpression(check, source);
    }

    /** {@code check LIKE pattern ESCAPE escape}. */
    public static BooleanSourceExpression like(SourceExpression check, SourceExpression pattern, SourceExpression escape) {
        return new LikeSourceExpression(check, pattern, escape);
    }

    // Comparisons

    /** {@code left = right}. */
    public static EqSourceExpression eq(SourceExpression left, SourceExpression right) {
        return new EqSourceExpression(left, right);
    }

    /** {@code left <> right}. */
    public static NeqSourceExpression neq(SourceExpression left, SourceExpression right) {
        return new NeqSourceExpression(left, right);
    }

    /** {@code left <> right}. */
    public static NeqSourceExpression notEq(SourceExpression left, SourceExpression right) {
        return neq(left, right);
    }

    /** {@code left > right}. */
    public static GtSourceExpression gt(SourceExpression left, SourceExpression right) {
        return new GtSourceExpression(left, right);
    }

    /** {@code left > right}. */
    public static GtSourceExpression greater(SourceExpression left, SourceExpression right) {
        return gt(left, right);
    }

    /** {@code left >= right}. */
    public static GteSourceExpression gte(SourceExpression left, SourceExpression right) {
        return new GteSourceExpression(left, right);
    }

    /** {@code left >= right}. */
    public static GteSourceExpression greaterOrEq(SourceExpression left, SourceExpression right) {
        return gte(left, right);
    }

    /** {@code left < right}. */
    public static LtSourceExpression lt(SourceExpression left, SourceExpression right) {
        return new LtSourceExpression(left, right);
    }

    /** {@code left < right}. */
    public static LtSourceExpression less(SourceExpression left, SourceExpression right) {
        return lt(left, right);
    }

    /** {@code left <= right}. */
    public static LteSourceExpression lte(SourceExpression left, SourceExpression right) {
        return new LteSourceExpression(left, right);
    }

    /** {@code left <= right}. */
    public static LteSourceExpression lessOrEq(SourceExpression left, SourceExpression right) {
        return lte(left, right);
    }

    // Arithmetic and strings

    /** {@code left + right}. */
    public static PlusSourceExpression plus(SourceExpression left, SourceExpression right) {
        return new PlusSourceExpression(left, right);
    }

    /** {@code left + right}. */
    public static PlusSourceExpression add(SourceExpression left, SourceExpression right) {
        return plus(left, right);
    }

    /** {@code left - right}. */
    public static SubtractSourceExpression subtract(SourceExpression left, SourceExpression right) {
        return new SubtractSourceExpression(left, right);
    }

    /** {@code left - right}. */
    public static SubtractSourceExpression sub(SourceExpression left, SourceExpression right) {
        return subtract(left, right);
    }

    /** {@code left * right}. */
    public static MultiplySourceExpression multiply(SourceExpression left, SourceExpression right) {
        return new MultiplySourceExpression(left, right);
    }

    /** {@code left * right}. */
    public static MultiplySourceExpression mul(SourceExpression left, SourceExpression right) {
        return multiply(left, right);
    }

    /** {@code left / right}. */
    public static DivideSourceExpression divide(SourceExpression left, SourceExpression right) {
        return new DivideSourceExpression(left, right);
    }

    /** {@code left / right}. */
    public static DivideSourceExpression div(SourceExpression left, SourceExpression right) {
        return divide(left, right);
    }

    /** The remainder of {@code left / right}. */
    public static ModuloSourceExpression modulo(SourceExpression left, SourceExpression right) {
        return new ModuloSourceExpression(left, right);
    }

    /** The remainder of {@code left / right}. */
    public static ModuloSourceExpression mod(SourceExpression left, SourceExpression right) {
        return modulo(left, right);
    }

    /** {@code +operand}. */
    public static UnaryPositiveSourceExpression positive(SourceExpression operand) {
        return new UnaryPositiveSourceExpression(operand);
    }

    /** {@code +operand}. */
    public static UnaryPositiveSourceExpression plus(SourceExpression operand) {
        return positive(operand);
    }

    /** {@code -operand}. */
    public static UnaryNegativeSourceExpression negative(SourceExpression operand) {
        return new UnaryNegativeSourceExpression(operand);
    }

    /** {@code -operand}. */
    public static UnaryNegativeSourceExpression minus(SourceExpression operand) {
        return negative(operand);
    }

    /** The string {@code left} followed by the string {@code right}. */
    public static ConcatSourceExpression concat(SourceExpression left, SourceExpression right) {
        return new ConcatSourceExpression(left, right);
    }

    /** The part of {@code string} from the 1-based position {@code start}, at most {@code length} long. */
    public static SourceExpression substring(SourceExpression string, SourceExpression start, SourceExpression length) {
        return new SubstringSourceExpression(string, start, length);
    }

    /** The length of a string or byte array. */
    public static SourceExpression length(SourceExpression operand) {
        return new LengthSourceExpression(operand);
    }

    /** {@code first} where not NULL, otherwise {@code second}. */
    public static SourceExpression coalesce(SourceExpression first, SourceExpression second) {
        return new CoalesceSourceExpression(first, second);
    }

    /** {@code operand} cut towards zero to {@code digits} fractional digits. */
    public static SourceExpression truncate(SourceExpression operand, SourceExpression digits) {
        return new TruncateSourceExpression(operand, digits);
    }

    /** {@code operand} rounded half up to {@code scale} fractional digits. */
    public static SourceExpression round(SourceExpression operand, int scale) {
        return new RoundSourceExpression(operand, scale);
    }

    // Casts

    /** {@code operand} converted to values of {@code targetClass}. */
    public static CastSourceExpression cast(SourceExpression operand, Class<?> targetClass) {
        return new CastSourceExpression(operand, targetClass);
    }

    /** {@code operand} converted to a decimal of {@code precision} digits, {@code scale} of them fractional. */
    public static SourceExpression castNumeric(SourceExpression operand, int precision, int scale, SqlType sqlType) {
        return new CastNumericSourceExpression(operand, precision, scale, sqlType);
    }

    /** {@code operand} converted to a string or byte array of {@code length} (padded unless {@code variableLength}). */
    public static SourceExpression castArray(SourceExpression operand, int length, boolean variableLength, SqlType sqlType) {
        return new CastArraySourceExpression(operand, length, variableLength, sqlType);
    }

    /** The date of a date-time. */
    public static SourceExpression castToDate(SourceExpression operand) {
        return cast(operand, LocalDate.class);
    }

    /** A date as the date-time of its midnight. */
    public static SourceExpression castToDateTime(SourceExpression operand) {
        return cast(operand, LocalDateTime.class);
    }

    /** The time of a date-time. */
    public static SourceExpression castToTime(SourceExpression operand) {
        return cast(operand, LocalTime.class);
    }

    // Dates and times

    /** The date-time made of its parts. */
    public static SourceExpression dateTime(SourceExpression year, SourceExpression month, SourceExpression day,
            SourceExpression hour, SourceExpression minute, SourceExpression second, SourceExpression nano) {
        return new DateTimeSourceExpression(year, month, day, hour, minute, second, nano);
    }

    /** The {@code field} of a date, time or date-time. */
    public static SourceExpression dateTimePart(SourceExpression operand, ChronoField field) {
        return new DateTimePartSourceExpression(operand, field);
    }

    /** {@code operand} moved by {@code amount} units of {@code field}. */
    public static SourceExpression dateAdd(ChronoField field, SourceExpression amount, SourceExpression operand) {
        return new DateAddSourceExpression(field, amount, operand);
    }

    /** The number of whole units of {@code field} from {@code first} to {@code second}. */
    public static SourceExpression dateDiff(ChronoField field, SourceExpression first, SourceExpression second) {
        return new DateDiffSourceExpression(field, first, second);
    }

    /** {@code operand} in the time zone named by {@code timeZone}. */
    public static AtTimeZoneSourceExpression atTimeZone(SourceExpression operand, SourceExpression timeZone) {
        return new AtTimeZoneSourceExpression(operand, timeZone);
    }

    /** {@code operand} converted to or from the decimal form of date-times of the file database. */
    public static DbEngDateTimeConvertSourceExpression dbEngDateTimeConvert(SourceExpression operand,
            DbEngDateTimeConvertSourceExpression.ConversionType conversionType, int fractionalPartLength) {
        return new DbEngDateTimeConvertSourceExpression(operand, conversionType, fractionalPartLength);
    }

    // CASE

    /** {@code CASE WHEN ... END} with an ELSE value ({@code elseValue}, null for none). */
    public static SourceExpression case_(List<CaseSourceExpression.When> whens, SourceExpression elseValue) {
        return new CaseSourceExpression(whens, elseValue);
    }

    /** {@code CASE check WHEN ... END} with an ELSE value ({@code elseValue}, null for none). */
    public static SourceExpression case_(SourceExpression check, List<CaseSourceExpression.SearchWhen> whens,
            SourceExpression elseValue) {
        return new SimpleCaseSourceExpression(check, whens, elseValue);
    }

    /** A branch {@code WHEN condition THEN value}. */
    public static CaseSourceExpression.When when(BooleanSourceExpression condition, SourceExpression value) {
        return new CaseSourceExpression.When(condition, value);
    }

    /** A branch {@code WHEN match THEN value} of a CASE with a checked value. */
    public static CaseSourceExpression.SearchWhen searchWhen(SourceExpression match, SourceExpression value) {
        return new CaseSourceExpression.SearchWhen(match, value);
    }

    // Aggregates, Java functions, assertions

    /** The aggregate {@code function} over the rows of a group. */
    public static SourceExpression aggregate(SourceAggregateFunction function) {
        return new AggregateSourceExpression(function);
    }

    /** {@code function} applied to the value of {@code operand}, yielding values of {@code resultClass}. */
    public static SourceExpression compose(SourceExpression operand, Function<Object, Object> function, Class<?> resultClass) {
        return new ComposeSourceExpression(operand, function, resultClass);
    }

    /** {@code function} applied to the values of {@code arguments}, yielding values of {@code resultClass}. */
    public static FunctionSourceExpression sourceFunction(List<SourceExpression> arguments, Function<Object[], Object> function,
            Class<?> resultClass) {
        return new FunctionSourceExpression(arguments, function, resultClass);
    }

    /** True where {@code condition} holds; elsewhere fails with {@code message}. */
    public static AssertSourceExpression assert_(BooleanSourceExpression condition, SourceExpression message) {
        return new AssertSourceExpression(condition, message);
    }

    /** {@code value} where {@code condition} holds; elsewhere fails with {@code message}. */
    public static SourceExpression guardedValue(BooleanSourceExpression condition, SourceExpression message, SourceExpression value) {
        return new GuardedValueSourceExpression(condition, message, value);
    }
}
