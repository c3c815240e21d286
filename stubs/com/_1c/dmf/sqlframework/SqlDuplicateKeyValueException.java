// Stand-in for the outside DMF framework's SqlDuplicateKeyValueException (can't be had here): a unique key was violated.
package com._1c.dmf.sqlframework;

/**
 * A row would duplicate a unique key (SQLState 23505 and the DBMS's equivalents).
 */
public class SqlDuplicateKeyValueException extends SqlExecutionException {
    /** With a message. */
    public SqlDuplicateKeyValueException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlDuplicateKeyValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
