// Stand-in for the outside DMF framework's numeric cast source expression (can't be had here): converts an operand to a decimal of given precision.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlType;
import java.util.Objects;

/**
 * The operand converted to a decimal of at most {@code precision} digits, {@code scale} of them after the point.
 */
public final class CastNumericSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final int precision;
    private final int scale;
    private final SqlType sqlType;

    /**
     * A node made of the given parts.
     */
    public CastNumericSourceExpression(SourceExpression operand, int precision, int scale, SqlType sqlType) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.precision = precision;
        this.scale = scale;
        this.sqlType = Objects.requireNonNull(sqlType, "sqlType");
    }

    /** The operand converted. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The total number of digits. */
    public int getPrecision() {
        return precision;
    }

    /** The number of digits after the point. */
    public int getScale() {
        return scale;
    }

    /** The database column type of the result. */
    public SqlType getSqlType() {
        return sqlType;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, precision, scale, sqlType};
    }
}
