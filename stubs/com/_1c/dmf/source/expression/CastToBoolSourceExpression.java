// Stand-in for the outside DMF framework's boolean cast source expression (can't be had here): converts an operand to a boolean.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The operand converted to a boolean (a boolean as it is; a number is true where it is not zero).
 */
public final class CastToBoolSourceExpression extends BooleanSourceExpression {
    private final SourceExpression operand;

    /**
     * A node made of the given parts.
     */
    public CastToBoolSourceExpression(SourceExpression operand) {
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The operand converted. */
    public SourceExpression getOperand() {
        return operand;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand};
    }
}
