// Stand-in for the outside DMF framework's SQL execution exception (can't be had here): a statement failed in the DBMS.
package com._1c.dmf.sqlframework;

/**
 * A statement failed in the DBMS; the subclasses name the known causes.
 */
public class SqlExecutionException extends RuntimeException {
    /** With a message. */
    public SqlExecutionException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
