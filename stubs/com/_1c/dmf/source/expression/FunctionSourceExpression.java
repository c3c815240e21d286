// Stand-in for the outside DMF framework's function source expression (can't be had here): a Java function applied to arguments.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java8.util.function.Function;

/**
 * A Java function applied to the values of the arguments (as an array, NULLs included).
 */
public final class FunctionSourceExpression extends SourceExpression {
    private final List<SourceExpression> arguments;
    private final Function<Object[], Object> function;
    private final Class<?> resultClass;

    /**
     * A node made of the given parts.
     */
    public FunctionSourceExpression(List<SourceExpression> arguments, Function<Object[], Object> function, Class<?> resultClass) {
        this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
        this.function = Objects.requireNonNull(function, "function");
        this.resultClass = Objects.requireNonNull(resultClass, "resultClass");
    }

    /** The arguments. */
    public List<SourceExpression> getArguments() {
        return arguments;
    }

    /** The function. */
    public Function<Object[], Object> getFunction() {
        return function;
    }

    /** The Java class of the results. */
    public Class<?> getResultClass() {
        return resultClass;
    }

    @Override
    protected Object[] components() {
        return new Object[] {arguments, function, resultClass};
    }
}
