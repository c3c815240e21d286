// Stand-in for the outside DMF framework's concatenation source expression (can't be had here): an operation over two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * The string {@code left} followed by the string {@code right}.
 */
public final class ConcatSourceExpression extends BinarySourceExpression {
    /**
     * The operation over {@code left} and {@code right}.
     */
    public ConcatSourceExpression(SourceExpression left, SourceExpression right) {
        super(left, right);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getLeft(), getRight()};
    }
}
