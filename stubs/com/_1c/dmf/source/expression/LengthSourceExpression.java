// Stand-in for the outside DMF framework's length source expression (can't be had here): the length of a string or a byte array.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The number of characters of a string, or of bytes of a byte array.
 */
public final class LengthSourceExpression extends SourceExpression {
    private final SourceExpression operand;

    /**
     * A node made of the given parts.
     */
    public LengthSourceExpression(SourceExpression operand) {
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The string or byte array. */
    public SourceExpression getOperand() {
        return operand;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand};
    }
}
