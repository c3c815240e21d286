// Stand-in for the outside DMF framework's NULL source expression (can't be had here): the NULL value.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * The NULL value.
 */
public final class NullSourceExpression extends SourceExpression {
    /**
     * The NULL value.
     */
    public NullSourceExpression() {
    }

    @Override
    protected Object[] components() {
        return new Object[] {};
    }
}
