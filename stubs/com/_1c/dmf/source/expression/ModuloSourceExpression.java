// Stand-in for the outside DMF framework's modulo source expression (can't be had here): an operation over two operands.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * The remainder of {@code left / right}.
 */
public final class ModuloSourceExpression extends BinarySourceExpression {
    /**
     * The operation over {@code left} and {@code right}.
     */
    public ModuloSourceExpression(SourceExpression left, SourceExpression right) {
        super(left, right);
    }

    @Override
    protected Object[] components() {
        return new Object[] {getLeft(), getRight()};
    }
}
