// Stand-in for the outside DMF framework's IN select source expression (can't be had here): checks an operand against the rows of a source.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * True where the operand equals the single column of one of the rows of the source.
 */
public final class InSelectSourceExpression extends BooleanSourceExpression {
    private final SourceExpression check;
    private final Source source;

    /**
     * A node made of the given parts.
     */
    public InSelectSourceExpression(SourceExpression check, Source source) {
        this.check = Objects.requireNonNull(check, "check");
        this.source = Objects.requireNonNull(source, "source");
    }

    /** The operand checked. */
    public SourceExpression getCheck() {
        return check;
    }

    /** The source of one column compared with. */
    public Source getSource() {
        return source;
    }

    @Override
    protected Object[] components() {
        return new Object[] {check, source};
    }
}
