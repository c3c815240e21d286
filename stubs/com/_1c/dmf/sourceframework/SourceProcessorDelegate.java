// Stand-in for the outside DMF framework's processor delegate (can't be had here): hands a processor of an outside source to the source processor.
package com._1c.dmf.sourceframework;

import java.util.Objects;

/**
 * Hands a processor of an outside source (a custom source connection, a NoSQL processor) to the source processor.
 *
 * @param <P> the kind of processor
 */
public final class SourceProcessorDelegate<P> {
    private final P processor;

    private SourceProcessorDelegate(P processor) {
        this.processor = Objects.requireNonNull(processor, "processor");
    }

    /**
     * The delegate for the custom source connection {@code connection}.
     */
    public static SourceProcessorDelegate<ICustomSourceConnection> forJava(ICustomSourceConnection connection) {
        return new SourceProcessorDelegate<>(connection);
    }

    /**
     * The delegate for the NoSQL processor {@code processor}.
     */
    public static SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr> forJava(NoSqlSourceJavaProcessorAbstr processor) {
        return new SourceProcessorDelegate<>(processor);
    }

    /** The processor handed on. */
    public P getProcessor() {
        return processor;
    }
}
