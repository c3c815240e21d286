// Stand-in for the outside DMF framework's SqlQueryCancelledException (can't be had here): a query was cancelled.
package com._1c.dmf.sqlframework;

/**
 * A query was cancelled (SQLState 57014, or after the connection's queries were cancelled).
 */
public class SqlQueryCancelledException extends SqlExecutionException {
    /** With a message. */
    public SqlQueryCancelledException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlQueryCancelledException(String message, Throwable cause) {
        super(message, cause);
    }
}
