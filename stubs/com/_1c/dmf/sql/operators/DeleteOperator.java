// Stand-in for the outside DMF framework's DELETE operator (can't be had here): deletes rows of one table.
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.Map;

/**
 * {@code DELETE FROM table [WHERE condition]}. Made by {@link SqlOperators#delete}.
 */
public final class DeleteOperator extends DmlOperator {
    DeleteOperator(String text, Map<SqlIdentifier, ConstantSqlExpression> parameters) {
        super(text, parameters);
    }
}
