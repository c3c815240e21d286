// Stand-in for the outside DMF framework's aggregate factory (can't be had here): makes the aggregate functions.
package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;

/**
 * Makes the aggregate functions that {@code SourceExpressions.aggregate} turns into expressions.
 */
public final class SourceAggregateFunctions {
    private SourceAggregateFunctions() {
    }

    /** The average of the (distinct, if so) non-NULL values of {@code operand}. */
    public static SourceAggregateFunction avg(SourceExpression operand, boolean distinct) {
        return new SourceAggregateFunction(SourceAggregateFunction.Kind.AVG, operand, distinct);
    }

    /** The number of (distinct, if so) non-NULL values of {@code operand}. */
    public static SourceAggregateFunction count(SourceExpression operand, boolean distinct) {
        return new SourceAggregateFunction(SourceAggregateFunction.Kind.COUNT, operand, distinct);
    }

    /** The number of rows (COUNT(*)). */
    public static SourceAggregateFunction countRows() {
        return new SourceAggregateFunction(SourceAggregateFunction.Kind.COUNT_ROWS, null, false);
    }

    /** The greatest value of {@code operand}. */
    public static SourceAggregateFunction max(SourceExpression operand) {
        return new SourceAggregateFunction(SourceAggregateFunction.Kind.MAX, operand, false);
    }

    /** The least value of {@code operand}. */
    public static SourceAggregateFunction min(SourceExpression operand) {
        return new SourceAggregateFunction(SourceAggregateFunction.Kind.MIN, operand, false);
    }

    /** The sum of the (distinct, if so) non-NULL values of {@code operand}. */
    public static SourceAggregateFunction sum(SourceExpression operand, boolean distinct) {
        return new SourceAggregateFunction(SourceAggregateFunction.Kind.SUM, operand, distinct);
    }
}
