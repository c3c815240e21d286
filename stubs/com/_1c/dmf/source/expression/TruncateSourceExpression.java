// Stand-in for the outside DMF framework's truncate source expression (can't be had here): a number cut to a number of digits.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A number with the digits after a given number of fractional digits dropped (towards zero).
 */
public final class TruncateSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final SourceExpression digits;

    /**
     * A node made of the given parts.
     */
    public TruncateSourceExpression(SourceExpression operand, SourceExpression digits) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.digits = Objects.requireNonNull(digits, "digits");
    }

    /** The number. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The number of fractional digits kept. */
    public SourceExpression getDigits() {
        return digits;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, digits};
    }
}
