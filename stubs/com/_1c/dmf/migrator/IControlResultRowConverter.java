// Stand-in for the outside DMF migrator's row converter (can't be had here): turns a raw control query row into values.
package com._1c.dmf.migrator;

import java.util.List;

/**
 * Converts one raw row of a migration control query into its domain values.
 */
public interface IControlResultRowConverter {
    /**
     * Returns the domain values read from the raw column values of {@code row}.
     */
    List<Object> readRow(List<Object> row);
}
