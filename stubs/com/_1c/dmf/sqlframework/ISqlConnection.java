// Stand-in for the outside DMF framework's SQL connection (can't be had here): an executor with transactions and cancel.
package com._1c.dmf.sqlframework;

/**
 * A database connection: an executor with transactions, cancelling and release. Closing returns it (e.g. to a pool);
 * evicting drops it for good.
 */
public interface ISqlConnection extends ISqlExecutor, AutoCloseable {
    /** Starts a transaction. */
    void beginTransaction();

    /** Whether a transaction is started. */
    boolean isTransactionStarted();

    /** An id of the current transaction, or {@code null} when none is started. */
    String getTransactionId();

    /** Commits the current transaction. */
    void commit();

    /** Rolls the current transaction back. */
    void rollback();

    /** Releases the connection. */
    @Override
    void close();

    /** Drops the connection as broken, instead of releasing it for reuse. */
    void evict();

    /** Cancels the queries running on this connection; it counts as cancelled from then on. */
    void cancelAllQueries();

    /** Whether {@link #cancelAllQueries()} was called. */
    boolean isCancelled();
}
