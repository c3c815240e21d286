// Stand-in for the outside DMF framework's joined sources (can't be had here): the rows of two sources joined on a condition.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The pairs of rows of two sources for which a condition is true (INNER), plus the unmatched rows of the left (LEFT),
 * the right (RIGHT) or both (FULL) sources with NULLs for the other side's columns.
 */
public final class JoinedSources extends Source {
    private final JoinType joinType;
    private final Source left;
    private final Source right;
    private final SourceExpression condition;

    /**
     * A node made of the given parts.
     */
    public JoinedSources(JoinType joinType, Source left, Source right, SourceExpression condition) {
        this.joinType = Objects.requireNonNull(joinType, "joinType");
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
        this.condition = Objects.requireNonNull(condition, "condition");
    }

    /** How unmatched rows are kept. */
    public JoinType getJoinType() {
        return joinType;
    }

    /** The left source. */
    public Source getLeft() {
        return left;
    }

    /** The right source. */
    public Source getRight() {
        return right;
    }

    /** The condition a pair of rows must meet (boolean). */
    public SourceExpression getCondition() {
        return condition;
    }

    @Override
    protected Object[] components() {
        return new Object[] {joinType, left, right, condition};
    }

    /**
     * Which unmatched rows a join keeps.
     */
    public enum JoinType {
        /** Only matched pairs. */
        INNER,
        /** Matched pairs and the unmatched rows of the left source. */
        LEFT,
        /** Matched pairs and the unmatched rows of the right source. */
        RIGHT,
        /** Matched pairs and the unmatched rows of both sources. */
        FULL
    }
}
