// Stand-in for the outside DMF framework's source expression (can't be had here): a node of an expression tree over source rows.
package com._1c.dmf.source;

import java.util.Arrays;

/**
 * An expression computed for each row of a {@link Source}: a column, a constant, an operation over other expressions.
 * Nodes are immutable; two nodes are equal when they are of the same class and have equal components.
 */
public abstract class SourceExpression {
    /**
     * The sub-expressions and attributes this node is made of, in a fixed order (for equality and printing).
     */
    protected abstract Object[] components();

    /** The components, for a processor that walks the tree. */
    public final Object[] parts() {
        return components();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        return Arrays.deepEquals(components(), ((SourceExpression) o).components());
    }

    @Override
    public final int hashCode() {
        return 31 * getClass().hashCode() + Arrays.deepHashCode(components());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.deepToString(components());
    }
}
