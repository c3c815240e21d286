// Stand-in for the outside DMF framework's AND source expression (can't be had here): the conjunction of two conditions.
package com._1c.dmf.source.expression;

import java.util.Objects;

/**
 * True where both conditions are true, false where either is false, NULL otherwise.
 */
public final class AndSourceExpression extends BooleanSourceExpression {
    private final BooleanSourceExpression left;
    private final BooleanSourceExpression right;

    /**
     * A node made of the given parts.
     */
    public AndSourceExpression(BooleanSourceExpression left, BooleanSourceExpression right) {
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
