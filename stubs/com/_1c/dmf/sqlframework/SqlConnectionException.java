// Stand-in for the outside DMF framework's SqlConnectionException (can't be had here): the connection to the DBMS failed.
package com._1c.dmf.sqlframework;

/**
 * The connection to the DBMS failed or was lost (SQLState class 08).
 */
public class SqlConnectionException extends SqlExecutionException {
    /** With a message. */
    public SqlConnectionException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
