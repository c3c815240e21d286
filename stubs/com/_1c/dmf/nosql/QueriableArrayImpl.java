// Stand-in for the outside DMF framework's queriable array (can't be had here): the items a NoSQL query yields.
package com._1c.dmf.nosql;

import java.util.List;

/**
 * The items a NoSQL processor yields for a query, in order.
 *
 * @param <T> the kind of items
 */
public final class QueriableArrayImpl<T> {
    private final List<T> items;

    private QueriableArrayImpl(List<T> items) {
        this.items = items;
    }

    /** The array of {@code items} (copied). */
    public static <T> QueriableArrayImpl<T> fromList(List<T> items) {
        return new QueriableArrayImpl<>(List.copyOf(items));
    }

    /** The items, in order. */
    public List<T> asList() {
        return items;
    }
}
