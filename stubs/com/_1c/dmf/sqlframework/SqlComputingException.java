// Stand-in for the outside DMF framework's SqlComputingException (can't be had here): a value could not be computed.
package com._1c.dmf.sqlframework;

/**
 * A value could not be computed: division by zero, overflow, bad conversion (SQLState class 22).
 */
public class SqlComputingException extends SqlExecutionException {
    /** With a message. */
    public SqlComputingException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlComputingException(String message, Throwable cause) {
        super(message, cause);
    }
}
