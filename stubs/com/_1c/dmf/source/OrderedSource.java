// Stand-in for the outside DMF framework's ordered source (can't be had here): the rows of a source in order.
package com._1c.dmf.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The rows of a source sorted by a list of expressions, each ascending or descending.
 */
public final class OrderedSource extends Source {
    private final Source source;
    private final List<OrderBy> orderBy;

    /**
     * A node made of the given parts.
     */
    public OrderedSource(Source source, List<OrderBy> orderBy) {
        this.source = Objects.requireNonNull(source, "source");
        this.orderBy = Collections.unmodifiableList(new ArrayList<>(orderBy));
    }

    /** The source sorted. */
    public Source getSource() {
        return source;
    }

    /** The sort keys, most significant first. */
    public List<OrderBy> getOrderBy() {
        return orderBy;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, orderBy};
    }

    /**
     * The direction of one sort key.
     */
    public enum Order {
        /** Smaller values first. */
        ASC,
        /** Greater values first. */
        DESC
    }

    /**
     * One sort key: an expression over the rows and its direction.
     */
    public static final class OrderBy {
        private final SourceExpression expression;
        private final Order order;

        /**
         * Sorts by {@code expression} in the direction {@code order}.
         */
        public OrderBy(SourceExpression expression, Order order) {
            this.expression = Objects.requireNonNull(expression, "expression");
            this.order = Objects.requireNonNull(order, "order");
        }

        /** The expression sorted by. */
        public SourceExpression getExpression() {
            return expression;
        }

        /** The direction. */
        public Order getOrder() {
            return order;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OrderBy)) return false;
            OrderBy other = (OrderBy) o;
            return expression.equals(other.expression) && order == other.order;
        }

        @Override
        public int hashCode() {
            return 31 * expression.hashCode() + order.hashCode();
        }

        @Override
        public String toString() {
            return expression + " " + order;
        }
    }
}
