// Stand-in for the outside DMF framework's source processor (can't be had here): runs source trees in memory.
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * The source processor {@link SourceProcessorFactory} makes: runs a source tree in memory over the given databases,
 * custom source connections and NoSQL stores.
 */
final class SourceProcessor implements ISourceProcessor {
    private final ISourceSettings settings;
    private final Map<SqlSourceId, ISqlExecutor> sqlExecutors;
    private final Map<CustomSourceId, SourceProcessorDelegate<ICustomSourceConnection>> customSources;
    private final Map<NoSqlStoreId, SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr>> noSqlStores;
    private final Executor executor;

    /**
     * A processor over the given sources (the maps are copied).
     */
    SourceProcessor(
            ISourceSettings settings,
            Map<SqlSourceId, ISqlExecutor> sqlExecutors,
            Map<CustomSourceId, SourceProcessorDelegate<ICustomSourceConnection>> customSources,
            Map<NoSqlStoreId, SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr>> noSqlStores,
            Executor executor) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.sqlExecutors = Collections.unmodifiableMap(new LinkedHashMap<>(sqlExecutors));
        this.customSources = Collections.unmodifiableMap(new LinkedHashMap<>(customSources));
        this.noSqlStores = Collections.unmodifiableMap(new LinkedHashMap<>(noSqlStores));
        this.executor = executor;
    }

    @Override
    public IRowSet execute(Source source) {
        throw new UnsupportedOperationException("issue 10: in-memory evaluation of DMF source trees");
    }
}
