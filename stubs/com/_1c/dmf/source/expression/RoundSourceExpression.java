// Stand-in for the outside DMF framework's round source expression (can't be had here): a number rounded to a scale.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A number rounded (half up) to a given number of fractional digits.
 */
public final class RoundSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final int scale;

    /**
     * A node made of the given parts.
     */
    public RoundSourceExpression(SourceExpression operand, int scale) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.scale = scale;
    }

    /** The number. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The number of fractional digits kept. */
    public int getScale() {
        return scale;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, scale};
    }
}
