// Stand-in for the outside DMF framework's source settings (can't be had here): plain settings made by a builder.
package com._1c.dmf.sourceframework.settings;

import com._1c.dmf.source.SourceExpression;
import java.text.Collator;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Plain settings of a source processor, made by {@link #builder()}.
 */
public final class SourceSettings implements ISourceSettings {
    private final Collator collator;
    private final boolean fullOptimization;
    private final Set<Class<? extends SourceExpression>> prohibitedSql;

    private SourceSettings(Collator collator, boolean fullOptimization, Set<Class<? extends SourceExpression>> prohibitedSql) {
        this.collator = collator;
        this.fullOptimization = fullOptimization;
        this.prohibitedSql = prohibitedSql;
    }

    /**
     * A builder of settings: the default collator of the default locale, no full optimization, nothing prohibited.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Collator getCollator() {
        return collator;
    }

    @Override
    public boolean isFullOptimization() {
        return fullOptimization;
    }

    @Override
    public Set<Class<? extends SourceExpression>> getProhibitedSql() {
        return prohibitedSql;
    }

    /**
     * Collects settings and makes them.
     */
    public static final class Builder {
        private Collator collator = Collator.getInstance();
        private boolean fullOptimization;
        private Set<Class<? extends SourceExpression>> prohibitedSql = Collections.emptySet();

        private Builder() {
        }

        /** Sets the collator strings are compared with. */
        public Builder setCollator(Collator collator) {
            this.collator = Objects.requireNonNull(collator, "collator");
            return this;
        }

        /** Sets whether the processor optimizes fully. */
        public Builder setFullOptimization(boolean fullOptimization) {
            this.fullOptimization = fullOptimization;
            return this;
        }

        /** Sets the kinds of expressions the processor must not hand to SQL (copied). */
        public Builder setProhibitedSql(Set<? extends Class<? extends SourceExpression>> prohibitedSql) {
            this.prohibitedSql = Collections.unmodifiableSet(new LinkedHashSet<>(prohibitedSql));
            return this;
        }

        /** Makes the settings. */
        public ISourceSettings build() {
            return new SourceSettings(collator, fullOptimization, prohibitedSql);
        }
    }
}
