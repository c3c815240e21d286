// Stand-in for the outside DMF framework's SqlLockingException (can't be had here): a lock could not be had.
package com._1c.dmf.sqlframework;

/**
 * A lock could not be had: deadlock, lock timeout or serialization failure.
 */
public class SqlLockingException extends SqlExecutionException {
    /** With a message. */
    public SqlLockingException(String message) {
        super(message);
    }

    /** With a message and the driver's exception. */
    public SqlLockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
