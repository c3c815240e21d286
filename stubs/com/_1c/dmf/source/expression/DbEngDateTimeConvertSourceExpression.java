// Stand-in for the outside DMF framework's DbEng date-time conversion source expression (can't be had here): converts date-times to and from the decimals of the file database.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A date-time or time converted to the decimal form the file database (DbEng) stores, or such a decimal converted back.
 */
public final class DbEngDateTimeConvertSourceExpression extends SourceExpression {
    private final SourceExpression operand;
    private final ConversionType conversionType;
    private final int fractionalPartLength;

    /**
     * A node made of the given parts.
     */
    public DbEngDateTimeConvertSourceExpression(SourceExpression operand, ConversionType conversionType, int fractionalPartLength) {
        this.operand = Objects.requireNonNull(operand, "operand");
        this.conversionType = Objects.requireNonNull(conversionType, "conversionType");
        this.fractionalPartLength = fractionalPartLength;
    }

    /** The value converted. */
    public SourceExpression getOperand() {
        return operand;
    }

    /** The direction of the conversion. */
    public ConversionType getConversionType() {
        return conversionType;
    }

    /** The number of fractional digits of the decimal form. */
    public int getFractionalPartLength() {
        return fractionalPartLength;
    }

    @Override
    protected Object[] components() {
        return new Object[] {operand, conversionType, fractionalPartLength};
    }

    /**
     * The direction of a conversion.
     */
    public enum ConversionType {
        /** A date-time or time to its decimal form. */
        DATE_TIME_AS_DECIMAL,
        /** A decimal form to a date-time. */
        DECIMAL_AS_DATE_TIME,
        /** A decimal form to a time. */
        DECIMAL_AS_TIME
    }
}
