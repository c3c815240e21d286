// Stand-in for the outside DMF framework's NOT source expression (can't be had here): the negation of a condition.
package com._1c.dmf.source.expression;

import java.util.Objects;

/**
 * True where the condition is false, false where it is true, NULL where it is NULL.
 */
public final class NotSourceExpression extends BooleanSourceExpression {
    private final BooleanSourceExpression operand;

    /**
     * A node made of the given parts.
     */
    public NotSourceExpression(BooleanSourceExpression operand) {
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The condition negated. */
    public BooleanSourceExpression getOperand() {
        return operand;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand};
    }
}
