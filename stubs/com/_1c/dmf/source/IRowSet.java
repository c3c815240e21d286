// Stand-in for the outside DMF framework's source row set (can't be had here): a forward-only cursor over rows.
package com._1c.dmf.source;

/**
 * Rows yielded by running a source, read forward: call {@link #next()} until it returns false, reading
 * {@link #getRow()} in between; close when done.
 */
public interface IRowSet extends AutoCloseable {
    /**
     * Moves to the next row; false when there is none. Throws {@link SourceException} where the rows could not be read.
     */
    boolean next();

    /**
     * The current row (valid after {@link #next()} returned true).
     */
    IRow getRow();

    /**
     * Releases what the row set holds; closing twice does nothing.
     */
    @Override
    void close();
}
