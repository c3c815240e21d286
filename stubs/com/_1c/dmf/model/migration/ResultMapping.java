// Stand-in for the outside DMF model's result mapping (can't be had here): the base of a control query's result layout.
package com._1c.dmf.model.migration;

/**
 * Describes how the result columns of a migration control query map to domain values; subclasses add the details.
 */
public abstract class ResultMapping {
    /**
     * For subclasses.
     */
    protected ResultMapping() {
    }
}
