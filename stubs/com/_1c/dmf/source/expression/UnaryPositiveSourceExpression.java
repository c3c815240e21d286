// Stand-in for the outside DMF framework's positive sign source expression (can't be had here): a sign applied to an operand.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * The operand unchanged ({@code +operand}).
 */
public final class UnaryPositiveSourceExpression extends UnarySourceExpression {
    /**
     * The sign applied to {@code operand}.
     */
    public UnaryPositiveSourceExpression(SourceExpression operand) {
        super(operand);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getOperand()};
    }
}
