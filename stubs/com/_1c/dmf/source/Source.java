// Stand-in for the outside DMF framework's source (can't be had here): a node of a query plan that yields rows.
package com._1c.dmf.source;

import java.util.Arrays;

/**
 * A node of a source tree: a table, a custom or NoSQL source, or an operation (filter, join, group, projection, ...)
 * over other sources, which yields rows when run by a source processor. Nodes are immutable; two nodes are equal when
 * they are of the same class and have equal components.
 */
public abstract class Source {
    /**
     * The sub-sources, expressions and attributes this node is made of, in a fixed order (for equality and printing).
     */
    protected abstract Object[] components();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        return Arrays.deepEquals(components(), ((Source) o).components());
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
