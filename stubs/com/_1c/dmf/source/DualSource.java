// Stand-in for the outside DMF framework's dual source (can't be had here): one row without columns.
package com._1c.dmf.source;

/**
 * A source of one row without columns, for a SELECT without FROM.
 */
public final class DualSource extends Source {
    /**
     * The dual source.
     */
    public DualSource() {
    }

    @Override
    protected Object[] components() {
        return new Object[] {};
    }
}
