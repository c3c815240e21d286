// Stand-in for the outside DMF framework's CASE source expression (can't be had here): a value chosen by conditions.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The value of the first branch whose condition is true, otherwise the ELSE value (NULL where there is none).
 */
public final class CaseSourceExpression extends SourceExpression {
    private final List<When> whens;
    private final SourceExpression elseValue;

    /**
     * A node made of the given parts.
     */
    public CaseSourceExpression(List<When> whens, SourceExpression elseValue) {
        this.whens = Collections.unmodifiableList(new ArrayList<>(whens));
        this.elseValue = elseValue;
    }

    /** The branches, in order. */
    public List<When> getWhens() {
        return whens;
    }

    /** The ELSE value, or null. */
    public SourceExpression getElseValue() {
        return elseValue;
    }

    @Override
    protected Object[] components() {
        return new Object[] {whens, elseValue};
    }

    /**
     * One branch of a CASE without a checked value: where the condition is true, the value.
     */
    public static final class When {
        private final BooleanSourceExpression condition;
        private final SourceExpression value;

        /**
         * The branch yielding {@code value} where {@code condition} is true.
         */
        public When(BooleanSourceExpression condition, SourceExpression value) {
            this.condition = Objects.requireNonNull(condition, "condition");
            this.value = Objects.requireNonNull(value, "value");
        }

        /** The condition. */
        public BooleanSourceExpression getCondition() {
            return condition;
        }

        /** The value. */
        public SourceExpression getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof When && condition.equals(((When) o).condition) && value.equals(((When) o).value);
        }

        @Override
        public int hashCode() {
            return 31 * condition.hashCode() + value.hashCode();
        }

        @Override
        public String toString() {
            return "WHEN " + condition + " THEN " + value;
        }
    }

    /**
     * One branch of a CASE with a checked value: where the checked value equals the match, the value.
     */
    public static final class SearchWhen {
        private final SourceExpression match;
        private final SourceExpression value;

        /**
         * The branch yielding {@code value} where the checked value equals {@code match}.
         */
        public SearchWhen(SourceExpression match, SourceExpression value) {
            this.match = Objects.requireNonNull(match, "match");
            this.value = Objects.requireNonNull(value, "value");
        }

        /** The value compared with the checked one. */
        public SourceExpression getMatch() {
            return match;
        }

        /** The value. */
        public SourceExpression getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof SearchWhen && match.equals(((SearchWhen) o).match) && value.equals(((SearchWhen) o).value);
        }

        @Override
        public int hashCode() {
            return 31 * match.hashCode() + value.hashCode();
        }

        @Override
        public String toString() {
            return "WHEN " + match + " THEN " + value;
        }
    }
}
