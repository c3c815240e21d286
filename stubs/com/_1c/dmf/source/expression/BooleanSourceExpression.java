// Stand-in for the outside DMF framework's boolean source expression (can't be had here): an expression that yields a boolean.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

/**
 * An expression that yields a boolean (or NULL): a comparison, a logical operation, a check. Filters and joins take
 * expressions of this kind.
 */
public abstract class BooleanSourceExpression extends SourceExpression {
    /**
     * A boolean expression.
     */
    protected BooleanSourceExpression() {
    }
}
