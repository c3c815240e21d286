// Stand-in for the outside DMF framework's invalid time zone exception (can't be had here): an unknown time zone met.
package com._1c.dmf.source;

/**
 * A time zone named in a computation is not known.
 */
public class SourceInvalidTimeZoneException extends SourceException {
    /**
     * A failure described by {@code message}, caused by {@code cause}.
     */
    public SourceInvalidTimeZoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
