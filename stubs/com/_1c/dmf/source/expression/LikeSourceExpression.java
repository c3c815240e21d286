// Stand-in for the outside DMF framework's LIKE source expression (can't be had here): matches a string against a pattern.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * True where the string matches the LIKE pattern ({@code %} any string, {@code _} any character, each escaped by the
 * escape character).
 */
public final class LikeSourceExpression extends BooleanSourceExpression {
    private final SourceExpression check;
    private final SourceExpression pattern;
    private final SourceExpression escape;

    /**
     * A node made of the given parts.
     */
    public LikeSourceExpression(SourceExpression check, SourceExpression pattern, SourceExpression escape) {
        this.check = Objects.requireNonNull(check, "check");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
        this.escape = Objects.requireNonNull(escape, "escape");
    }

    /** The string matched. */
    public SourceExpression getCheck() {
        return check;
    }

    /** The pattern. */
    public SourceExpression getPattern() {
        return pattern;
    }

    /** The escape character. */
    public SourceExpression getEscape() {
        return escape;
    }

    @Override
    protected Object[] components() {
        return new Object[] {check, pattern, escape};
    }
}
