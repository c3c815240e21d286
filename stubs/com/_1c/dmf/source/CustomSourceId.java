// Stand-in for the outside DMF framework's custom source id (can't be had here): names one custom source connection a source processor can read.
package com._1c.dmf.source;

/**
 * Identifies one custom source connection among those handed to a source processor. Compared by its name.
 */
public final class CustomSourceId extends NamedId {
    /**
     * The id named {@code name}.
     */
    public CustomSourceId(String name) {
        super(name);
    }
}
