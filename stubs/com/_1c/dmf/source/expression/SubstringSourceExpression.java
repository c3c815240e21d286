// Stand-in for the outside DMF framework's substring source expression (can't be had here): a part of a string.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * The part of a string that starts at a (1-based) position and has at most a given length.
 */
public final class SubstringSourceExpression extends SourceExpression {
    private final SourceExpression string;
    private final SourceExpression start;
    private final SourceExpression length;

    /**
     * A node made of the given parts.
     */
    public SubstringSourceExpression(SourceExpression string, SourceExpression start, SourceExpression length) {
        this.string = Objects.requireNonNull(string, "string");
        this.start = Objects.requireNonNull(start, "start");
        this.length = Objects.requireNonNull(length, "length");
    }

    /** The string. */
    public SourceExpression getString() {
        return string;
    }

    /** The 1-based position of the first character. */
    public SourceExpression getStart() {
        return start;
    }

    /** The greatest length. */
    public SourceExpression getLength() {
        return length;
    }

    @Override
    protected Object[] components() {
        return new Object[] {string, start, length};
    }
}
