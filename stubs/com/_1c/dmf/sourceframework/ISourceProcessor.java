// Stand-in for the outside DMF framework's source processor (can't be had here): runs source trees.
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;

/**
 * Runs a source tree in memory, reading database tables through its SQL executors, custom sources through their
 * connections and NoSQL stores through their processors or documents, and yields the rows of the root source.
 */
public interface ISourceProcessor {
    /**
     * Runs {@code source} and returns its rows, each with the columns of the root source in order.
     */
    IRowSet execute(Source source);
}
