// Stand-in for the outside DMF framework's SQL identifier (can't be had here): a name of a table, column or parameter.
package com._1c.dmf.sql;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A name of a table, a column or a named parameter in SQL text. Compared by its exact spelling.
 */
public final class SqlIdentifier {
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    private final String name;

    private SqlIdentifier(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * Returns the identifier spelled {@code name}.
     */
    public static SqlIdentifier name(String name) {
        return new SqlIdentifier(name);
    }

    /**
     * The name as spelled.
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SqlIdentifier && name.equals(((SqlIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The identifier as written in SQL text: a plain name as is (so the DBMS folds its case as usual), any other name
     * double-quoted.
     */
    @Override
    public String toString() {
        return PLAIN.matcher(name).matches() ? name : '"' + name.replace("\"", "\"\"") + '"';
    }
}
