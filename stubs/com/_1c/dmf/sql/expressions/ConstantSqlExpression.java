// Stand-in for the outside DMF framework's constant SQL expression (can't be had here): a value bound as a parameter.
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlType;

import java.util.Arrays;
import java.util.Objects;

/**
 * A constant value that a statement refers to by a named parameter; the type, when given, is used to bind a NULL.
 */
public final class ConstantSqlExpression {
    private final Object value;
    private final SqlType type;

    /**
     * A value of no declared type.
     */
    public ConstantSqlExpression(Object value) {
        this(value, null);
    }

    /**
     * A value of the given type ({@code null}: not declared).
     */
    public ConstantSqlExpression(Object value, SqlType type) {
        this.value = value;
        this.type = type;
    }

    /** The value; may be {@code null}. */
    public Object getValue() {
        return value;
    }

    /** The declared type, or {@code null}. */
    public SqlType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConstantSqlExpression)) return false;
        ConstantSqlExpression other = (ConstantSqlExpression) o;
        return Objects.deepEquals(value, other.value) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.deepHashCode(new Object[]{value}) + Objects.hashCode(type);
    }

    @Override
    public String toString() {
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
    }
}
