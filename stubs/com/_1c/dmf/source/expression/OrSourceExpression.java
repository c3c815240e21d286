// Stand-in for the outside DMF framework's OR source expression (can't be had here): the disjunction of two conditions.
package com._1c.dmf.source.expression;

import java.util.Objects;

/**
 * True where either condition is true, false where both are false, NULL otherwise.
 */
public final class OrSourceExpression extends BooleanSourceExpression {
    private final BooleanSourceExpression left;
    private final BooleanSourceExpression right;

    /**
     * A node made of the given parts.
     */
    public OrSourceExpression(BooleanSourceExpression left, BooleanSourceExpression right) {
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
    }

    /** The first condition. */
    public BooleanSourceExpression getLeft() {
        return left;
    }

    /** The second condition. */
    public BooleanSourceExpression getRight() {
        return right;
    }

    @Override
    protected Object[] components() {
        return new Object[] {left, right};
    }
}
