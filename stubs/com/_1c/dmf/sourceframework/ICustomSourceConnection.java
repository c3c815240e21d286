// Stand-in for the outside DMF framework's custom source connection (can't be had here): yields the rows of custom sources.
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.IRowSet;

/**
 * A connection to a custom (non-database) source of rows, read by the source processor.
 */
public interface ICustomSourceConnection {
    /**
     * Returns the rows of {@code source} (made for this connection), with its columns in order.
     */
    IRowSet execute(CustomSource source);
}
