// Stand-in for the outside DMF framework's custom source id (can't be had here): names one custom source connection a source processor can read.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * Identifies one custom source connection among those handed to a source processor. Compared by its name.
 */
public final class CustomSourceId {
    private final String name;

    /**
     * The id named {@code name}.
     */
    public CustomSourceId(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** The id's name. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CustomSourceId && name.equals(((CustomSourceId) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
