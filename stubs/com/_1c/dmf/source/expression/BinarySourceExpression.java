// Stand-in for the outside DMF framework's binary source expression (can't be had here): an operation over two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * An arithmetic (or string) operation over two operands.
 */
public abstract class BinarySourceExpression extends SourceExpression {
    private final SourceExpression left;
    private final SourceExpression right;

    /**
     * The operation over {@code left} and {@code right}.
     */
    protected BinarySourceExpression(SourceExpression left, SourceExpression right) {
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
