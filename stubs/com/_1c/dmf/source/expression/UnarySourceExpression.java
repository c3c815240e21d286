// Stand-in for the outside DMF framework's unary source expression (can't be had here): a sign applied to an operand.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import java.util.Objects;

/**
 * A sign (plus or minus) applied to a numeric operand.
 */
public abstract class UnarySourceExpression extends SourceExpression {
    private final SourceExpression operand;

    /**
     * The sign applied to {@code operand}.
     */
    protected UnarySourceExpression(SourceExpression operand) {
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The operand. */
    public SourceExpression getOperand() {
        return operand;
    }
}
