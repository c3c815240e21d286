// Stand-in for the outside DMF framework's IN list source expression (can't be had here): checks an operand against a list of values.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * True where the operand equals one of the values, NULL where it is NULL or equals none and a value is NULL, false
 * otherwise.
 */
public final class InListSourceExpression extends BooleanSourceExpression {
    private final SourceExpression check;
    private final Set<SourceExpression> values;

    /**
     * A node made of the given parts.
     */
    public InListSourceExpression(SourceExpression check, Set<SourceExpression> values) {
        this.check = Objects.requireNonNull(check, "check");
        this.values = Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    /** The operand checked. */
    public SourceExpression getCheck() {
        return check;
    }

    /** The values compared with. */
    public Set<SourceExpression> getValues() {
        return values;
    }

    @Override
    protected Object[] components() {
        return new Object[] {check, values};
    }
}
