// Part of the stand-in for the outside DMF framework's source ids (can't be had here): an id that is a name, equal to
// an id of the same class and name.
package com._1c.dmf.source;

import java.util.Objects;

/**
 * The common part of the ids of sources and source connections.
 */
public abstract class NamedId {
    private final String name;

    protected NamedId(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && name.equals(((NamedId) o).name);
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
