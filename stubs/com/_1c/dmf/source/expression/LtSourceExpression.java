// Stand-in for the outside DMF framework's less-than comparison source expression (can't be had here): compares two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * {@code left < right}.
 */
public final class LtSourceExpression extends CompareSourceExpression {
    /**
     * The comparison of {@code left} with {@code right}.
     */
    public LtSourceExpression(SourceExpression left, SourceExpression right) {
        super(left, right);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getLeft(), getRight()};
    }
}
