// Stand-in for the outside DMF framework's source aggregate function (can't be had here): an aggregate over the rows of a group.
package com._1c.dmf.source.aggregate;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * An aggregate function over the rows of a group: its kind, its operand (none for COUNT(*)) and whether only distinct
 * values count.
 */
public final class SourceAggregateFunction {
    private final Kind kind;
    private final SourceExpression operand;
    private final boolean distinct;

    /**
     * The aggregate {@code kind} over {@code operand}.
     */
    public SourceAggregateFunction(Kind kind, SourceExpression operand, boolean distinct) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.operand = operand;
        this.distinct = distinct;
    }

    /** The kind of aggregate. */
    public Kind getKind() {
        return kind;
    }

    /** The operand, or null for COUNT(*). */
    public SourceExpression getOperand() {
        return operand;
    }

    /** Whether only distinct operand values count. */
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SourceAggregateFunction)) return false;
        SourceAggregateFunction other = (SourceAggregateFunction) o;
        return kind == other.kind && Objects.equals(operand, other.operand) && distinct == other.distinct;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, operand, distinct);
    }

    @Override
    public String toString() {
        return kind + "(" + (distinct ? "DISTINCT " : "") + (operand == null ? "*" : operand) + ")";
    }

    /**
     * The kinds of aggregates.
     */
    public enum Kind {
        /** The average of the non-NULL values. */
        AVG,
        /** The number of non-NULL values. */
        COUNT,
        /** The number of rows. */
        COUNT_ROWS,
        /** The greatest value. */
        MAX,
        /** The least value. */
        MIN,
        /** The sum of the non-NULL values. */
        SUM
    }
}
