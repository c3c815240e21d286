// Stand-in for the outside DMF framework's aggregate source expression (can't be had here): an aggregate over the rows of a group.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.aggregate.SourceAggregateFunction;
import java.util.Objects;

/**
 * An aggregate function computed over the rows of a group (of a grouped source, or all rows).
 */
public final class AggregateSourceExpression extends SourceExpression {
    private final SourceAggregateFunction function;

    /**
     * A node made of the given parts.
     */
    public AggregateSourceExpression(SourceAggregateFunction function) {
        this.function = Objects.requireNonNull(function, "function");
    }

    /** The aggregate function. */
    public SourceAggregateFunction getFunction() {
        return function;
    }

    @Override
    protected Object[] components() {
        return new Object[] {function};
    }
}
