// Stand-in for the outside DMF framework's grouped source (can't be had here): the rows of a source in groups.
package com._1c.dmf.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The rows of a source in groups of equal values of the grouping expressions; the expressions over it are computed
 * once per group (aggregates over the group's rows).
 */
public final class GroupBySource extends Source {
    private final Source source;
    private final List<SourceExpression> groupBy;

    /**
     * A node made of the given parts.
     */
    public GroupBySource(Source source, List<SourceExpression> groupBy) {
        this.source = Objects.requireNonNull(source, "source");
        this.groupBy = Collections.unmodifiableList(new ArrayList<>(groupBy));
    }

    /** The source grouped. */
    public Source getSource() {
        return source;
    }

    /** The grouping expressions. */
    public List<SourceExpression> getGroupBy() {
        return groupBy;
    }

    @Override
    protected Object[] components() {
        return new Object[] {source, groupBy};
    }
}
