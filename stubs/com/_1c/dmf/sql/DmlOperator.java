// Stand-in for the outside DMF framework's DML operator (can't be had here): an INSERT, UPDATE or DELETE statement.
package com._1c.dmf.sql;

import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.Map;

/**
 * A statement that changes rows and yields their count.
 */
public class DmlOperator extends SqlOperator {
    /**
     * A statement without parameter values of its own.
     */
    public DmlOperator(String text) {
        super(text);
    }

    /**
     * A statement with the values of its named parameters.
     */
    public DmlOperator(String text, Map<SqlIdentifier, ConstantSqlExpression> parameters) {
        super(text, parameters);
    }
}
