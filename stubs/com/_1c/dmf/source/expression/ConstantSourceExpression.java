// Stand-in for the outside DMF framework's constant source expression (can't be had here): a value given as it is.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A value (not NULL) given as it is.
 */
public final class ConstantSourceExpression extends SourceExpression {
    private final Object value;

    /**
     * The constant {@code value}.
     */
    public ConstantSourceExpression(Object value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /** The value. */
    public Object getValue() {
        return value;
    }

    @Override
    protected Object[] components() {
        return new Object[] {value};
    }
}
