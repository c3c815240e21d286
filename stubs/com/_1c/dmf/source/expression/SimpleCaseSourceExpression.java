// Stand-in for the outside DMF framework's CASE with a checked value source expression (can't be had here): a value chosen by comparing a checked value.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The value of the first branch whose match equals the checked value, otherwise the ELSE value (NULL where there is
 * none).
 */
public final class SimpleCaseSourceExpression extends SourceExpression {
    private final SourceExpression check;
    private final List<CaseSourceExpression.SearchWhen> whens;
    private final SourceExpression elseValue;

    /**
     * A node made of the given parts.
     */
    public SimpleCaseSourceExpression(SourceExpression check, List<CaseSourceExpression.SearchWhen> whens, SourceExpression elseValue) {
        this.check = Objects.requireNonNull(check, "check");
        this.whens = Collections.unmodifiableList(new ArrayList<>(whens));
        this.elseValue = elseValue;
    }

    /** The checked value. */
    public SourceExpression getCheck() {
        return check;
    }

    /** The branches, in order. */
    public List<CaseSourceExpression.SearchWhen> getWhens() {
        return whens;
    }

    /** The ELSE value, or null. */
    public SourceExpression getElseValue() {
        return elseValue;
    }

    @Override
    protected Object[] components() {
        return new Object[] {check, whens, elseValue};
    }
}
