// Stand-in for the outside DMF framework's source settings (can't be had here): how a source processor works.
package com._1c.dmf.sourceframework.settings;

import com._1c.dmf.source.SourceExpression;
import java.text.Collator;
import java.util.Set;

/**
 * How a source processor works: how it compares strings, how far it optimizes and what it must not hand to SQL.
 */
public interface ISourceSettings {
    /** The collator strings are compared and sorted with. */
    Collator getCollator();

    /** Whether the processor optimizes fully (pushes as much of the tree as it can down to SQL). */
    boolean isFullOptimization();

    /** The kinds of expressions the processor must compute itself rather than hand to SQL. */
    Set<Class<? extends SourceExpression>> getProhibitedSql();
}
