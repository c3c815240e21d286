// Stand-in for the outside DMF framework's compose source expression (can't be had here): a Java function applied to an operand.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;
import java8.util.function.Function;

/**
 * A Java function applied to the value of an operand (NULL included).
 */
public final class ComposeSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final Function<Object, Object> function;
    private final Class<?> resultClass;

    /**
     * A node made of the given parts.
     */
    public ComposeSourceExpression(SourceExpression operand, Function<Object, Object> function, Class<?> resultClass) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.function = Objects.requireNonNull(function, "function");
        this.resultClass = Objects.requireNonNull(resultClass, "resultClass");
    }

    /** The operand. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The function. */
    public Function<Object, Object> getFunction() {
        return function;
    }

    /** The Java class of the results. */
    public Class<?> getResultClass() {
        return resultClass;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, function, resultClass};
    }
}
