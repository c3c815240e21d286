// Stand-in for the outside DMF framework's source processor factory (can't be had here): makes source processors.
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Makes source processors over the given databases, custom source connections and NoSQL stores.
 */
public final class SourceProcessorFactory {
    /**
     * A factory.
     */
    public SourceProcessorFactory() {
    }

    /**
     * A processor with {@code settings} that reads the databases of {@code sqlExecutors}, the custom sources of
     * {@code customSources} and the NoSQL stores of {@code noSqlStores}, each by its id; {@code executor} runs the
     * reading of independent sources in parallel (null: all in the calling thread).
     */
    public ISourceProcessor create(
            ISourceSettings settings,
            Map<SqlSourceId, ISqlExecutor> sqlExecutors,
            Map<CustomSourceId, SourceProcessorDelegate<ICustomSourceConnection>> customSources,
            Map<NoSqlStoreId, SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr>> noSqlStores,
            Executor executor) {
        return new SourceProcessor(settings, sqlExecutors, customSources, noSqlStores, executor);
    }
}
