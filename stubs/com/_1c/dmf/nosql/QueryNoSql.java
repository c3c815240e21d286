// Stand-in for the outside DMF framework's NoSQL query (can't be had here): the conditions on documents a NoSQL store is asked for.
package com._1c.dmf.nosql;

import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function1;

/**
 * A query to a NoSQL store: the documents (field name to value) that meet all its conditions.
 */
public final class QueryNoSql {
    private final List<Function1<Map<String, Object>, Boolean>> conditions;

    /** The query for the documents that meet all {@code conditions} (none: every document). */
    public QueryNoSql(List<Function1<Map<String, Object>, Boolean>> conditions) {
        this.conditions = List.copyOf(conditions);
    }

    /** The conditions, all of which a document meets. */
    public List<Function1<Map<String, Object>, Boolean>> getConditions() {
        return conditions;
    }

    /** A predicate over documents that is true where a document meets all conditions. */
    public Function1<Map<String, Object>, Boolean> toNoSqlPredicate() {
        return document -> conditions.stream().allMatch(c -> c.invoke(document));
    }
}
