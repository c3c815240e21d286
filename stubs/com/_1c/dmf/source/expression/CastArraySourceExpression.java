// Stand-in for the outside DMF framework's array cast source expression (can't be had here): converts an operand to a string or binary of given length.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlType;
import java.util.Objects;

/**
 * The operand converted to a string or a byte array of at most (or, when not variable, exactly) {@code length}
 * characters or bytes.
 */
public final class CastArraySourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final int length;
    private final boolean variableLength;
    private final SqlType sqlType;

    /**
     * A node made of the given parts.
     */
    public CastArraySourceExpression(SourceExpression operand, int length, boolean variableLength, SqlType sqlType) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.length = length;
        this.variableLength = variableLength;
        this.sqlType = Objects.requireNonNull(sqlType, "sqlType");
    }

    /** The operand converted. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The length ({@code Integer.MAX_VALUE}: unlimited). */
    public int getLength() {
        return length;
    }

    /** Whether shorter values stay as they are rather than being padded. */
    public boolean isVariableLength() {
        return variableLength;
    }

    /** The database column type of the result. */
    public SqlType getSqlType() {
        return sqlType;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, length, variableLength, sqlType};
    }
}
