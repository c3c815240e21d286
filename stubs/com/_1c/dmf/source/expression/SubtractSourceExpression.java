// Stand-in for the outside DMF framework's subtraction source expression (can't be had here): an operation over two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * {@code left - right}.
 */
public final class SubtractSourceExpression extends BinarySourceExpression {
    /**
     * The operation over {@code left} and {@code right}.
     */
    public SubtractSourceExpression(SourceExpression left, SourceExpression right) {
        super(left, right);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getLeft(), getRight()};
    }
}
