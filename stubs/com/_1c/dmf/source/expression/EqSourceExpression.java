// Stand-in for the outside DMF framework's equality source expression (can't be had here): compares two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * {@code left = right}.
 */
public final class EqSourceExpression extends CompareSourceExpression {
    /**
     * The comparison of {@code left} with {@code right}.
     */
    public EqSourceExpression(SourceExpression left, SourceExpression right) {
        super(left, right);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getLeft(), getRight()};
    }
}
