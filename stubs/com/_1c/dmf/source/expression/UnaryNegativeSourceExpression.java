// Stand-in for the outside DMF framework's negative sign source expression (can't be had here): a sign applied to an operand.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * The operand negated ({@code -operand}).
 */
public final class UnaryNegativeSourceExpression extends UnarySourceExpression {
    /**
     * The sign applied to {@code operand}.
     */
    public UnaryNegativeSourceExpression(SourceExpression operand) {
        super(operand);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getOperand()};
    }
}
