// Stand-in for the outside DMF framework's SQL row set (can't be had here): a forward-only query result.
package com._1c.dmf.sql;

/**
 * A forward-only query result; it is itself the current row.
 */
public interface ISqlRowSet extends ISqlRow, AutoCloseable {
    /**
     * Moves to the next row; false when there is none.
     */
    boolean next();

    /**
     * Releases the result and its statement; closing again does nothing.
     */
    @Override
    void close();
}
