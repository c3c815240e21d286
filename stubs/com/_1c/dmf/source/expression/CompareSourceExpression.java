// Stand-in for the outside DMF framework's comparison source expression (can't be had here): a comparison of two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A comparison of two operands; NULL where either is NULL.
 */
public abstract class CompareSourceExpression extends BooleanSourceExpression {
    private final SourceExpression left;
    private final SourceExpression right;

    /**
     * The comparison of {@code left} with {@code right}.
     */
    protected CompareSourceExpression(SourceExpression left, SourceExpression right) {
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
    }

    /** The left operand. */
    public SourceExpression getLeft() {
        return left;
    }

    /** The right operand. */
    public SourceExpression getRight() {
        return right;
    }
}
