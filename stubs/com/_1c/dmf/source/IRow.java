// Stand-in for the outside DMF framework's source row (can't be had here): one row yielded by a source.
package com._1c.dmf.source;

/**
 * One row of a source's result.
 */
public interface IRow {
    /**
     * The value of the column at {@code index} (0-based, in the order of the source's columns); null for NULL.
     * Throws {@link SourceException} where the value could not be computed.
     */
    Object getObject(int index);
}
