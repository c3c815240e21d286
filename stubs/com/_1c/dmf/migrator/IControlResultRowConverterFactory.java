// Stand-in for the outside DMF migrator's converter factory (can't be had here): makes row converters for result mappings.
package com._1c.dmf.migrator;

import com._1c.dmf.model.migration.ResultMapping;

/**
 * Creates row converters for the result mapping of a migration control query.
 */
public interface IControlResultRowConverterFactory {
    /**
     * Returns a converter reading rows as {@code resultMapping} describes.
     */
    IControlResultRowConverter create(ResultMapping resultMapping);
}
