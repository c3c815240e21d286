// Stand-in for the outside DMF framework's EXISTS source expression (can't be had here): checks a source for rows.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.Source;
import java.util.Objects;

/**
 * True where the source yields at least one row.
 */
public final class ExistsSourceExpression extends BooleanSourceExpression {
    private final Source source;

    /**
     * A node made of the given parts.
     */
    public ExistsSourceExpression(Source source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    /** The source checked. */
    public Source getSource() {
        return source;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source};
    }
}
