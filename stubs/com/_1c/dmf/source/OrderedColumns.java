// Stand-in for the outside DMF framework's ordered columns (can't be had here): named columns in a fixed order.
package com._1c.dmf.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Columns of a source in their order, each a name with a value: its Java class (for columns read from a table, a custom
 * or a NoSQL source) or its expression (for a projection).
 *
 * @param <T> what each column carries
 */
public final class OrderedColumns<T> {
    private final List<Column<T>> columns;

    /**
     * The columns {@code names} carrying {@code values}, matched by position; both lists have the same size.
     */
    public OrderedColumns(List<SourceIdentifier> names, List<? extends T> values) {
        if (names.size() != values.size()) {
            throw new IllegalArgumentException("names and values differ in size: " + names.size() + " != " + values.size());
        }
        List<Column<T>> result = new ArrayList<>(names.size());
        for (int i = 0; i < names.size(); i++) {
            result.add(new Column<T>(names.get(i), values.get(i)));
        }
        this.columns = Collections.unmodifiableList(result);
    }

    /** The column names in order. */
    public List<SourceIdentifier> getNames() {
        List<SourceIdentifier> result = new ArrayList<>(columns.size());
        for (Column<T> column : columns) {
            result.add(column.getName());
        }
        return result;
    }

    /** The column values in order. */
    public List<T> getValues() {
        List<T> result = new ArrayList<>(columns.size());
        for (Column<T> column : columns) {
            result.add(column.getValue());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof OrderedColumns && columns.equals(((OrderedColumns<?>) o).columns);
    }

    @Override
    public int hashCode() {
        return columns.hashCode();
    }

    @Override
    public String toString() {
        return columns.toString();
    }

    /**
     * One column: its name and what it carries.
     *
     * @param <T> what the column carries
     */
    public static final class Column<T> {
        private final SourceIdentifier name;
        private final T value;

        /**
         * The column {@code name} carrying {@code value}.
         */
        public Column(SourceIdentifier name, T value) {
            this.name = Objects.requireNonNull(name, "name");
            this.value = value;
        }

        /** The column's name. */
        public SourceIdentifier getName() {
            return name;
        }

        /** What the column carries (its class or its expression). */
        public T getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Column)) return false;
            Column<?> other = (Column<?>) o;
            return name.equals(other.name) && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return 31 * name.hashCode() + Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
