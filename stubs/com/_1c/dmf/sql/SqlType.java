// Stand-in for the outside DMF framework's SQL type (can't be had here): a column type with its Java value class.
package com._1c.dmf.sql;

import java.util.Objects;

/**
 * A column type of the DBMS: its name in DDL, its {@link java.sql.Types} code and the Java class of its values.
 */
public final class SqlType {
    private final String name;
    private final int jdbcType;
    private final Class<?> valueType;

    /**
     * A type named {@code name} in DDL, with the JDBC type code {@code jdbcType} and values of {@code valueType}.
     */
    public SqlType(String name, int jdbcType, Class<?> valueType) {
        this.name = Objects.requireNonNull(name, "name");
        this.jdbcType = jdbcType;
        this.valueType = Objects.requireNonNull(valueType, "valueType");
    }

    /** The type as written in DDL, e.g. {@code VARCHAR(10)}. */
    public String getName() {
        return name;
    }

    /** The {@link java.sql.Types} code, used to bind a NULL. */
    public int getJdbcType() {
        return jdbcType;
    }

    /** The Java class of the values a column of this type takes. */
    public Class<?> getValueType() {
        return valueType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SqlType)) return false;
        SqlType other = (SqlType) o;
        return jdbcType == other.jdbcType && name.equals(other.name) && valueType.equals(other.valueType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, jdbcType, valueType);
    }

    @Override
    public String toString() {
        return name;
    }
}
