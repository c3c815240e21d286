// Stand-in for the outside DMF framework's source exception (can't be had here): a failure while running a source.
package com._1c.dmf.source;

/**
 * A failure while running a source or computing its values.
 */
public class SourceException extends RuntimeException {
    /**
     * A failure described by {@code message}.
     */
    public SourceException(String message) {
        super(message);
    }

    /**
     * A failure described by {@code message}, caused by {@code cause}.
     */
    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
