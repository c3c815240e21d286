// Stand-in for the outside DMF framework's SQL operator (can't be had here): a statement as SQL text with named parameters.
package com._1c.dmf.sql;

import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A SQL statement: its text in the DBMS dialect and the values of the named parameters it refers to. A parameter is
 * written {@code :name} in the text (outside quotes; {@code ::} is left alone) and bound as a JDBC parameter.
 */
public class SqlOperator {
    private final String text;
    private final Map<SqlIdentifier, ConstantSqlExpression> parameters;

    /**
     * A statement without parameter values of its own.
     */
    public SqlOperator(String text) {
        this(text, Collections.emptyMap());
    }

    /**
     * A statement with the values of its named parameters.
     */
    public SqlOperator(String text, Map<SqlIdentifier, ConstantSqlExpression> parameters) {
        this.text = Objects.requireNonNull(text, "text");
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * The SQL text.
     */
    public String getText() {
        return text;
    }

    /**
     * The values of the statement's own named parameters.
     */
    public Map<SqlIdentifier, ConstantSqlExpression> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return text;
    }
}
