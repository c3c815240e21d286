// Stand-in for the outside DMF framework's SqlInvalidTimeZoneException (can't be had here): an unknown time zone was named.
package com._1c.dmf.sqlframework;

/**
 * A statement named a time zone the DBMS does not know.
 */
public class SqlInvalidTimeZoneException extends SqlExecutionException {
    /** With a message. */
    public SqlInvalidTimeZoneException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlInvalidTimeZoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
