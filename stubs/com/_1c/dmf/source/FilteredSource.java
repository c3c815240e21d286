// Stand-in for the outside DMF framework's filtered source (can't be had here): the rows of a source that meet a condition.
package com._1c.dmf.source;

import com._1c.dmf.source.expression.BooleanSourceExpression;
import java.util.Objects;

/**
 * The rows of a source for which a condition is true.
 */
public final class FilteredSource extends Source {
    private final Source source;
    private final BooleanSourceExpression condition;

    /**
     * A node made of the given parts.
     */
    public FilteredSource(Source source, BooleanSourceExpression condition) {
        this.source = Objects.requireNonNull(source, "source");
        this.condition = Objects.requireNonNull(condition, "condition");
    }

    /** The source filtered. */
    public Source getSource() {
        return source;
    }

    /** The condition a row must meet. */
    public BooleanSourceExpression getCondition() {
        return condition;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, condition};
    }
}
