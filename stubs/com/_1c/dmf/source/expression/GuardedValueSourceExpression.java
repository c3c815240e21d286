// Stand-in for the outside DMF framework's guarded value source expression (can't be had here): a value computed only where a condition holds.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The value where the condition is true; elsewhere computing it fails with a source assertion exception that carries the
 * message.
 */
public final class GuardedValueSourceExpression extends SourceExpression {
    private final BooleanSourceExpression condition;
    private final SourceExpression message;
    private final SourceExpression value;

    /**
     * A node made of the given parts.
     */
    public GuardedValueSourceExpression(BooleanSourceExpression condition, SourceExpression message, SourceExpression value) {
        this.condition = Objects.requireNonNull(condition, "condition");
        this.message = Objects.requireNonNull(message, "message");
        this.value = Objects.requireNonNull(value, "value");
    }

    /** The condition. */
    public BooleanSourceExpression getCondition() {
        return condition;
    }

    /** The message of the failure (a string). */
    public SourceExpression getMessage() {
        return message;
    }

    /** The value. */
    public SourceExpression getValue() {
        return value;
    }

    @Override
    protected Object[] components() {
        return new Object[] {condition, message, value};
    }
}
