// Stand-in for the outside DMF framework's cast source expression (can't be had here): converts an operand to a Java class.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The operand converted to values of a Java class (Integer, Long, BigDecimal, String, LocalDate, LocalDateTime,
 * LocalTime, Boolean).
 */
public final class CastSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final Class<?> targetClass;

    /**
     * A node made of the given parts.
     */
    public CastSourceExpression(SourceExpression operand, Class<?> targetClass) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.targetClass = Objects.requireNonNull(targetClass, "targetClass");
    }

    /** The operand converted. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The Java class converted to. */
    public Class<?> getTargetClass() {
        return targetClass;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, targetClass};
    }
}
