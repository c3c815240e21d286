// Stand-in for the outside DMF framework's assert source expression (can't be had here): fails where a condition does not hold.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * True where the condition is true; elsewhere computing it fails with a source assertion exception that carries the
 * message.
 */
public final class AssertSourceExpression extends BooleanSourceExpression {
    private final BooleanSourceExpression condition;
    private final SourceExpression message;

    /**
     * A node made of the given parts.
     */
    public AssertSourceExpression(BooleanSourceExpression condition, SourceExpression message) {
        this.condition = Objects.requireNonNull(condition, "condition");
        this.message = Objects.requireNonNull(message, "message");
    }

    /** The condition asserted. */
    public BooleanSourceExpression getCondition() {
        return condition;
    }

    /** The message of the failure (a string). */
    public SourceExpression getMessage() {
        return message;
    }

    @Override
    protected Object[] components() {
        return new Object[] {condition, message};
    }
}
