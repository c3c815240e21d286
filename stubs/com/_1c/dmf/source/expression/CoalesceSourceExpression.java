// Stand-in for the outside DMF framework's coalesce source expression (can't be had here): the first non-NULL of two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The first operand where it is not NULL, otherwise the second.
 */
public final class CoalesceSourceExpression extends SourceExpression {
    private final SourceExpression first;
    private final SourceExpression second;

    /**
     * A node made of the given parts.
     */
    public CoalesceSourceExpression(SourceExpression first, SourceExpression second) {
        this.first = Objects.requireNonNull(first, "first");
        this.second = Objects.requireNonNull(second, "second");
    }

    /** The first operand. */
    public SourceExpression getFirst() {
        return first;
    }

    /** The second operand. */
    public SourceExpression getSecond() {
        return second;
    }

    @Override
    protected Object[] components() {
        return new Object[] {first, second};
    }
}
