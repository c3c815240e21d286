package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.sqlframework.SqlAssertionException
import com._1c.dmf.sqlframework.SqlComputingException
import com._1c.dmf.sqlframework.SqlConnectionException
import com._1c.dmf.sqlframework.SqlDuplicateKeyValueException
import com._1c.dmf.sqlframework.SqlExecutionException
import com._1c.dmf.sqlframework.SqlInvalidTimeZoneException
import com._1c.dmf.sqlframework.SqlLockingException
import com._1c.dmf.sqlframework.SqlQueryCancelledException
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.treesql.execution.TreeSqlConnectionException
import com.e1c.g5.treesql.execution.TreeSqlLockException
import com.e1c.g5.treesql.execution.TreeSqlUniquenessViolationException
import com.e1c.g5.treesql.lang.execution.AssertionHandler
import com.e1c.g5rt.exceptions.common.G5InterruptedException
import java.util.concurrent.atomic.AtomicLong

/**
 * Numbers the connection managers of the process, so each gets its own connection id.
 */
internal val connectionIdCounter = AtomicLong()

/**
 * Runs [body], a call on the SQL connection, turning the SQL framework's exceptions into the
 * TreeSQL ones, as the bulk inserter does: connection failures, duplicate keys, lock conflicts,
 * computing and time zone errors, cancellation, assertions and other DBMS errors.
 */
internal inline fun <T> trySqlConnection(body: () -> T): T {
    // Catch clauses are tried in order. The general SqlExecutionException stays last so that it
    // cannot shadow the more specific clauses that may extend it. Any other exception passes
    // through unchanged.
    try {
        return body()
    } catch (e: SqlConnectionException) {
        throw TreeSqlConnectionException(false, cause = e)
    } catch (e: SqlDuplicateKeyValueException) {
        throw TreeSqlUniquenessViolationException(cause = e)
    } catch (e: SqlLockingException) {
        throw TreeSqlLockException(cause = e)
    } catch (e: SqlComputingException) {
        throw TreeSqlComputationException(cause = e)
    } catch (e: SqlInvalidTimeZoneException) {
        throw TreeSqlInvalidTimeZoneException(cause = e)
    } catch (e: SqlQueryCancelledException) {
        // A cancelled query surfaces as an interruption, not as an SQL error.
        throw G5InterruptedException(e)
    } catch (e: SqlAssertionException) {
        // An assertion exception must carry its message; if it does not, `!!` throws
        // NullPointerException instead.
        throw AssertionHandler.makeExecutionException(e.assertionMessage!!, e.isAssertMessageJson, e)
    } catch (e: SqlExecutionException) {
        throw TreeSqlExecutionException(false, IMessageList.messages.dbms_error(), e)
    }
}
