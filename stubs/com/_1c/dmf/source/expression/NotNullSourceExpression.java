// Stand-in for the outside DMF framework's IS NOT NULL source expression (can't be had here): checks an operand for a value.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * True where the operand is not NULL, false otherwise.
 */
public final class NotNullSourceExpression extends BooleanSourceExpression {
    private final SourceExpression operand;

    /**
     * A node made of the given parts.
     */
    public NotNullSourceExpression(SourceExpression operand) {
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The operand checked. */
    public SourceExpression getOperand() {
        return operand;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand};
    }
}
