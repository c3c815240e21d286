// Stand-in for the outside DMF framework's NoSQL query (can't be had here): the conditions on documents a NoSQL store is asked for.
package com._1c.dmf.nosql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kotlin.jvm.functions.Function1;

/**
 * A query to a NoSQL store: the documents that meet all its conditions, each a comparison of a field with a value.
 */
public final class QueryNoSql {
    private final List<Condition> conditions;

    /**
     * The query for the documents that meet all {@code conditions} (none: every document).
     */
    public QueryNoSql(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    /** The conditions, all of which a document meets. */
    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * A predicate over documents (field name to value) that is true where a document meets all conditions.
     */
    public Function1<Map<String, Object>, Boolean> toNoSqlPredicate() {
        return document -> {
            for (Condition condition : conditions) {
                if (!condition.test(document.get(condition.getField()))) {
                    return false;
                }
            }
            return true;
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof QueryNoSql && conditions.equals(((QueryNoSql) o).conditions);
    }

    @Override
    public int hashCode() {
        return conditions.hashCode();
    }

    @Override
    public String toString() {
        return "QueryNoSql" + conditions;
    }

    /**
     * How a condition compares a field with its value.
     */
    public enum Operator {
        /** The field equals the value. */
        EQ,
        /** The field differs from the value. */
        NEQ,
        /** The field is less than the value. */
        LT,
        /** The field is less than or equal to the value. */
        LTE,
        /** The field is greater than the value. */
        GT,
        /** The field is greater than or equal to the value. */
        GTE,
        /** The field is missing or NULL (the value is not used). */
        IS_NULL,
        /** The field has a value (the value is not used). */
        NOT_NULL
    }

    /**
     * One condition: a field of the document compared with a value. As in SQL, a comparison with a missing or NULL
     * field (or a NULL value) does not hold.
     */
    public static final class Condition {
        private final String field;
        private final Operator operator;
        private final Object value;

        /**
         * The condition {@code field operator value}.
         */
        public Condition(String field, Operator operator, Object value) {
            this.field = Objects.requireNonNull(field, "field");
            this.operator = Objects.requireNonNull(operator, "operator");
            this.value = value;
        }

        /** The field's name. */
        public String getField() {
            return field;
        }

        /** The comparison. */
        public Operator getOperator() {
            return operator;
        }

        /** The value compared with (null for NULL). */
        public Object getValue() {
            return value;
        }

        /**
         * Whether a document whose field has {@code fieldValue} meets this condition.
         */
        public boolean test(Object fieldValue) {
            switch (operator) {
                case IS_NULL:
                    return fieldValue == null;
                case NOT_NULL:
                    return fieldValue != null;
                default:
                    break;
            }
            if (fieldValue == null || value == null) {
                return false;
            }
            Integer comparison = compare(fieldValue, value);
            if (comparison == null) {
                // Values that have no order are only equal or not.
                boolean equal = fieldValue.equals(value);
                return operator == Operator.EQ ? equal : operator == Operator.NEQ && !equal;
            }
            switch (operator) {
                case EQ:
                    return comparison == 0;
                case NEQ:
                    return comparison != 0;
                case LT:
                    return comparison < 0;
                case LTE:
                    return comparison <= 0;
                case GT:
                    return comparison > 0;
                case GTE:
                    return comparison >= 0;
                default:
                    throw new IllegalStateException("Unknown operator " + operator);
            }
        }

        /** The order of two values: numbers by value, comparables of one class by their order; null where they have none. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Integer compare(Object left, Object right) {
            if (left instanceof Number && right instanceof Number) {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            }
            if (left instanceof Comparable && left.getClass().isInstance(right)) {
                return ((Comparable) left).compareTo(right);
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Condition)) return false;
            Condition other = (Condition) o;
            return field.equals(other.field) && operator == other.operator && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, operator, value);
        }

        @Override
        public String toString() {
            return field + " " + operator + (operator == Operator.IS_NULL || operator == Operator.NOT_NULL ? "" : " " + value);
        }
    }
}
