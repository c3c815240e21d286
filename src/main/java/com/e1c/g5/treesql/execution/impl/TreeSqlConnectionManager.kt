/*
 * Manages one lazily acquired real SQL connection for a TreeSql session and builds flat
 * transactions on top of nested begin/commit/rollback calls. Only the outermost begin, commit or
 * rollback reaches the database. An inner rollback just marks the transaction rollback-only. For
 * file databases with locking enabled, a fair lock per database is held from the first begin until
 * the outermost commit, rollback or close. Row sets and temp-table scopes report back through
 * listener callbacks, and the connection goes back to the pool only once no transaction, no scope
 * and no non-constant row set keeps it. Acquisition and interruptAllQueries synchronize on the
 * manager so that a cancel from another thread blocks new acquisitions.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sql.DmlOperator
import com._1c.dmf.sql.ISqlRowSet
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.SqlOperator
import com._1c.dmf.sql.expressions.ConstantSqlExpression
import com._1c.dmf.sql.operators.TableDescription
import com._1c.dmf.sqlframework.BulkColumnDescription
import com._1c.dmf.sqlframework.CursorUsage
import com._1c.dmf.sqlframework.IDbmsVersion
import com._1c.dmf.sqlframework.ISqlConnection
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.execution.IExternalConnectionsManager
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTransactionManager
import com.e1c.g5.treesql.execution.ITreeSqlConstantRowSet
import com.e1c.g5.treesql.execution.ITreeSqlInterrupter
import com.e1c.g5.treesql.execution.ITreeSqlRowSet
import com.e1c.g5.treesql.execution.TreeSqlBrokenConnectionException
import com.e1c.g5.treesql.execution.TreeSqlConnection
import com.e1c.g5.treesql.execution.TreeSqlLockException
import com.e1c.g5.treesql.execution.TreeSqlTransactionStateException
import com.e1c.g5.treesql.execution.impl.temp.ITreeSqlTempTableScopesListener
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo
import com.e1c.g5rt.exceptions.common.G5InterruptedException
import com.google.common.base.Stopwatch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** Класс для инкапсуляции механизма получаения и освобождения реального соединения к БД */
class TreeSqlConnectionManager(
    private val connectionProvider: () -> ISqlConnection,
    private val connectionInfo: IDatabaseConnectionInfo,
    useDatabaseLockForFileDb: Boolean,
    val databaseType: DatabaseType,
    val runtMode: Boolean,
    private val connectionObservable: TreeSqlConnectionObservable,
    @PublishedApi internal val externalConnectionsManager: IExternalConnectionsManager,
) : ITreeSqlConnectionTransactionManager, ITreeSqlInterrupter, ITreeSqlTempTableScopesListener,
    IRowSetListener {
    /**
     * Locking needs both the flag and the DBENG8 type. For any other database type no lock is
     * taken, even if the flag is true.
     */
    private val useDatabaseLock = useDatabaseLockForFileDb && databaseType == DatabaseType.DBENG8 //Блокировка используется только для файловой БД

    /**
     * Prefix, counter value and '#' form the label. For example, a counter value of 7 gives
     * "3SQL_7#". Within this class it appears only in log messages.
     */
    val connectionId = "3SQL_" + connectionIdCounter.getAndIncrement() + '#'

    //Состояние транзакции
    private var currentState = State.NO_TRANSACTION

    //Причина выставления статуса rollbackOnly
    private var rollbackOnlyErrorReason: Exception? = null

    //Количество вложенных транзакций
    private var nestedTransactionCount = 0

    // Время начала транзакции
    private var transactionStart: Stopwatch? = null

    // Текущее активное реальное соединение к бд.
    // Создается при первом обращении и освобождается, когда больше не используется
    private var activeConnection: ISqlConnection? = null

    // Флаг прерывания запросов.
    private var isCancelled = false

    // Открытые наборы строк и признак необходимости закрыть их при откате транзакции
    private val rowSets = LinkedHashMap<ITreeSqlRowSet, Boolean>()

    // Открытые области временных таблиц
    private var tempTablesScopes = mutableSetOf<Int>()

    private var databaseLock: Lock? = null

    /**
     * Получение активного соединения
     * @param checkInterrupted Флаг проверки прерываний
     * @return Активное соединение
     */
    private fun getConnectionInt(checkInterrupted: Boolean = true): SqlConnectionWrapper {
        // A closed or broken manager fails here, before the interruption check or any acquisition.
        checkNotClosed()

        if (checkInterrupted) {
            G5InterruptedException.throwOnThreadInterrupted()
        }

        // The outer null check avoids the monitor on the common path. Inside it, the cancel flag
        // stops new acquisitions after interruptAllQueries, and the second null check keeps two
        // threads from acquiring twice.
        if (activeConnection == null) {
            synchronized(this) {
                if (isCancelled) throw G5InterruptedException()

                if (activeConnection == null) {
                    activeConnection = connectionProvider()
                    LOGGER.trace("Acquired sql connection {} for connection {}", activeConnection, connectionId)
                }
            }
        }

        // Each call wraps the same connection in a new wrapper. Closing the wrapper never closes
        // the connection itself. It only calls releaseConnection, which may hand the connection
        // back to the pool.
        return SqlConnectionWrapper(activeConnection!!)
    }

    fun getConnection(): ISqlConnection {
        // The public path always checks the thread interruption flag.
        return getConnectionInt()
    }

    /**
     * Начата ли транзакция. Стартует в состоянии false
     */
    override fun isTransactionStarted(): Boolean {
        checkNotClosed()
        return currentState != State.NO_TRANSACTION
    }

    override fun getTransactionId(): String? {
        checkNotClosed()
        // This is null while no real connection is held, for example before first use or after the
        // connection was released.
        return activeConnection?.getTransactionId()
    }

    override fun isMainTransaction(): Boolean {
        // The count is 1 only at the outermost level. For example, after begin, begin, commit the
        // count is 1 and this returns true.
        return isTransactionStarted() && nestedTransactionCount == 1
    }

    /**
     * Установлено ли состояние "для отката"
     */
    override fun isRollbackOnly(): Boolean {
        return currentState == State.ROLLBACK_ONLY
    }

    /* Реализация плоских транзакций на основе вложенных */
    @Throws(TreeSqlLockException::class)
    override fun beginTransaction() {
        checkNotClosed()
        // A rollback-only state refuses even nested begins, so nothing new starts until the
        // outermost rollback clears it.
        checkNotRollbackOnly()
        LOGGER.trace("Begin transaction called for connection {}", connectionId)
        // Only the first begin touches the database. For example, three begins give a count of 3
        // over one database transaction.
        if (nestedTransactionCount == 0) {
            LOGGER.debug("Starting transaction for connection {}", connectionId)
            var lock: ReentrantLock? = null

            if (useDatabaseLock) {
                lock = getDatabaseLock()
                // The count is 0 here, so a hold by this thread means the lock is already taken
                // outside this manager's transaction. That case is refused instead of being
                // re-entered.
                if (lock.isHeldByCurrentThread) {
                    throw IllegalStateException("Database already locked by current thread")
                }

                // The wait lasts up to 20 seconds. On timeout nothing has been acquired yet, so
                // nothing needs undoing.
                if (!lock.tryLock(20, TimeUnit.SECONDS)) {
                    throw TreeSqlLockException(IMessageList.messages.database_lock_wait_timeout())
                }
            }

            // If the database begin fails, the lock just taken is released and the state and count
            // stay unchanged.
            try {
                trySqlConnection {
                    getConnectionInt().beginTransaction()
                }
            } catch (ex: Exception) {
                lock?.unlock()
                throw ex
            }

            // doCommit and doRollback stop this stopwatch and log the duration in whole seconds.
            transactionStart = Stopwatch.createStarted()

            LOGGER.debug("STARTED transaction {} for connection {}", getTransactionId(), connectionId)

            connectionObservable.afterBeginTransaction()

            currentState = State.ACTIVE
        }

        // The count is increased only after a successful begin, so a failed begin leaves it as it
        // was.
        nestedTransactionCount++
    }

    @Throws(TreeSqlTransactionStateException::class)
    override fun commit() {
        this.checkTransactionStarted()

        LOGGER.trace("Marking transaction for commit for connection {}", connectionId)
        // This check makes every commit, nested or outermost, fail once an inner block has rolled
        // back.
        this.checkNotRollbackOnly()
        if (this.isMainTransaction()) {
            doCommit()
        } else {
            // A nested commit only lowers the count, for example from 2 to 1. Nothing is sent to
            // the database.
            nestedTransactionCount--
            LOGGER.trace("Marked transaction for commit for connection {}, nestedCount {}", connectionId, nestedTransactionCount)
        }
    }

    @Throws(TreeSqlTransactionStateException::class)
    override fun rollback() {
        this.checkTransactionStarted()

        LOGGER.trace("Rollback called transaction for connection {}", connectionId)
        // Rollback is allowed in the rollback-only state. Only the outermost level reaches
        // doRollback, which clears the state.
        if (this.isMainTransaction()) {
            doRollback()
        } else { // Если блок вложен то просто ставим флаг
            // An inner rollback lowers the count and poisons the transaction. Any later commit
            // throws until the outermost rollback runs.
            this.nestedTransactionCount--
            this.currentState = State.ROLLBACK_ONLY
        }
    }

    /**
     * Закрытие состояния. Отправляет в пул, если все транзакции закрыты, иначе откатывает транзакцию и отправляет
     * в пул.
     */
    fun close() {
        LOGGER.trace("Close called for connection {}", connectionId)

        try {
            // A broken manager throws even on close. The finally block below still releases
            // database locks held by this thread.
            if (currentState == State.BROKEN) {
                throw TreeSqlBrokenConnectionException()
            }

            // Without a real connection there is nothing to roll back or release. The manager is
            // simply marked closed and observers are not called.
            if (activeConnection == null) {
                currentState = State.CLOSED
                return
            }

            // A repeated close does nothing.
            if (currentState == State.CLOSED) {
                return
            }

            // Если транзакция открыта, то откатываем её
            if (currentState != State.NO_TRANSACTION) {
                LOGGER.warn("Transaction open on close connection {}", connectionId)

                // An interruption during rollback is logged and close goes on. Any other failure
                // propagates after doRollback has set BROKEN, and the connection is not released
                // here.
                try {
                    doRollback()
                } catch (e: G5InterruptedException) {
                    LOGGER.warn("Connection cancelled during close", e)
                }
            }

            try {
                connectionObservable.beforeCloseConnection()
            } catch (e: G5InterruptedException) {
                // Всё-таки пытаемся закрыть соединение дальше, даже если по нему уже ожидается сброс.
                LOGGER.warn("Connection cancelled during close", e)
            }

            // Освобождаем для пула соединений.
            closeActiveConnection()

            currentState = State.CLOSED

        } finally {
            // The lock is reentrant, so it is unlocked once per hold until this thread holds it no
            // more.
            if (useDatabaseLock) {
                val lock = getDatabaseLock()

                //Необходимо снять все блокировки, установленные этим потоком
                while (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
            }
        }
    }

    fun isClosed(): Boolean {
        // BROKEN counts as closed here.
        return currentState == State.CLOSED || currentState == State.BROKEN
    }

    fun checkNotClosed() {
        // check throws IllegalStateException for CLOSED, while BROKEN gets its own exception type.
        check(currentState != State.CLOSED)

        if (currentState == State.BROKEN) {
            throw TreeSqlBrokenConnectionException()
        }
    }

    @Throws(TreeSqlTransactionStateException::class)
    fun checkNotRollbackOnly() {
        if (isRollbackOnly()) {
            // The exception carries the reason stored by resetToRollbackState. After a plain inner
            // rollback that reason is null.
            throw TreeSqlTransactionStateException.TreeSqlRollbackOnlyTransactionException(rollbackOnlyErrorReason)
        }
    }

    private fun checkTransactionStarted() {
        if (!isTransactionStarted()) {
            throw TreeSqlTransactionStateException.TreeSqlNoActiveTransactionException()
        }
    }

    /**
     * Откат транзакции
     */
    private fun doRollback() {
        // The id is captured before the rollback, for the log message.
        val savedTransactionId = getTransactionId()

        // Passing false skips the interruption check, so rollback still runs on an interrupted
        // thread, as close needs. Closing the wrapper at the end calls releaseConnection.
        getConnectionInt(false).use {
            try {
                trySqlConnection {
                    it.rollback()
                }
            } catch (ex: Exception) {
                // A failed database rollback leaves the transaction state unknown, so the manager
                // becomes BROKEN and any later use throws.
                currentState = State.BROKEN
                throw ex
            }

            if (useDatabaseLock) {
                val lock = getDatabaseLock()
                if (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
            }

            // The state is reset before row sets close, so their rowSetClosed callbacks may
            // release the connection.
            setNoTransactionState()

            val elapsed = transactionStart!!.stop().elapsed(TimeUnit.SECONDS)
            LOGGER.debug("Rolled back transaction {} for connection {}. Duration {}s", savedTransactionId, connectionId, elapsed)

            transactionStart = null

            // Only row sets created inside the transaction are closed. Ones opened outside it, or
            // kept after an earlier commit, stay open.
            closeRowSets()

            connectionObservable.afterRollbackTransaction()
        }
    }

    /**
     * Коммит транзакции
     */
    private fun doCommit() {
        getConnectionInt().use {
            val savedTransactionId = getTransactionId()

            LOGGER.trace("Committing transaction {} for connection {}", savedTransactionId, connectionId)
            this.checkNotRollbackOnly()

            // Both branches commit and then clear transient sources. In the ACTIVE state, a
            // TreeSqlExecutionException from commit also marks rollback-only before it is
            // rethrown, so the caller can still roll back.
            if (!isTransactionActive()) {
                try {
                    trySqlConnection {
                        it.commit()
                    }
                } finally {
                    externalConnectionsManager.forgetAllTransientValueBasedSources()
                }
            } else {
                try {
                    try {
                        trySqlConnection {
                            it.commit()
                        }
                    } finally {
                        externalConnectionsManager.forgetAllTransientValueBasedSources()
                    }
                } catch (ex: Exception) {
                    if (ex is TreeSqlExecutionException) {
                        resetToRollbackState(ex)
                    }
                    throw ex
                }
            }

            // beginTransaction took exactly one hold, so one unlock matches it.
            if (useDatabaseLock) {
                val lock = getDatabaseLock()
                if (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
            }

            setNoTransactionState()

            val elapsed = transactionStart!!.stop().elapsed(TimeUnit.SECONDS)
            LOGGER.debug("Committed transaction {} for connection {}. Duration {}s", savedTransactionId, connectionId, elapsed)

            transactionStart = null

            // Row sets that outlive a commit are marked false, so a later rollback will not close
            // them.
            rowSets.keys.forEach { rowSets[it] = false }

            connectionObservable.afterCommitTransaction()
        }
    }

    private fun setNoTransactionState() {
        currentState = State.NO_TRANSACTION
        rollbackOnlyErrorReason = null
        // A zero count makes the next begin open a new database transaction.
        nestedTransactionCount = 0
    }

    inline fun <T> executeWithStateControl(body: () -> T): T {
        // Callers wrap operations in this method. It refuses to run in the rollback-only state and
        // always clears transient sources afterwards. Only a TreeSqlExecutionException in the
        // ACTIVE state turns the transaction rollback-only, and other exceptions pass through
        // without changing the state.
        this.checkNotRollbackOnly()

        return if (!isTransactionActive()) {
            try {
                body()
            } finally {
                // externalConnectionsManager is @PublishedApi internal because this public inline
                // body is copied into callers and must still reach it.
                externalConnectionsManager.forgetAllTransientValueBasedSources()
            }
        } else {
            try {
                try {
                    body()
                } finally {
                    externalConnectionsManager.forgetAllTransientValueBasedSources()
                }
            } catch (ex: Exception) {
                if (ex is TreeSqlExecutionException) {
                    resetToRollbackState(ex)
                }
                throw ex
            }
        }
    }

    inline fun <T> doExecuteWithStateControl(body: () -> T): T {
        // This is the same cleanup without any transaction state checks.
        try {
            return body()
        } finally {
            externalConnectionsManager.forgetAllTransientValueBasedSources()
        }
    }

    fun isTransactionActive(): Boolean {
        return currentState == State.ACTIVE
    }

    // Устанавливаем статус неуспешной транзакции, после которого транзакция не может быть зафиксирована, а только откачена. Используется для операций внутри транзакции
    fun resetToRollbackState(reasonException: Exception? = null) {
        // Any earlier reason is overwritten. A null reason still sets rollback-only.
        currentState = State.ROLLBACK_ONLY
        rollbackOnlyErrorReason = reasonException
    }

    // Заменяет причину статуса rollbackOnly на переданное исключение, если его причиной является текущая причина
    fun substituteRollbackOnlyErrorReason(exception: Exception) {
        // The comparison is by identity. For example, if a wrapping exception's cause is the
        // stored reason, the wrapper replaces it and later rollback-only errors report the
        // wrapper.
        if (exception.cause === rollbackOnlyErrorReason) {
            rollbackOnlyErrorReason = exception
        }
    }

    companion object {
        /**
         * The logger is named after TreeSqlConnection, so these messages appear under that
         * category.
         */
        private val LOGGER: Logger = LoggerFactory.getLogger(TreeSqlConnection::class.java)
    }

    private enum class State {
        // Стартовое состояние, транзакция не начата.
        NO_TRANSACTION,

        // Есть активная транзакция.
        ACTIVE,

        // Подлежит откату.
        ROLLBACK_ONLY,

        // Соединение закрыто.
        CLOSED,

        // Соединение в неисправном состоянии.
        BROKEN
    }

    /**
     * The wrapper forwards every call to the held connection until it is closed. After that, every
     * forwarded call throws IllegalStateException, while close, isClosed and getDatabaseType still
     * work.
     */
    private inner class SqlConnectionWrapper(connection: ISqlConnection) : ISqlConnection {
        private var connection: ISqlConnection? = connection

        private fun getConnection(): ISqlConnection {
            return connection ?: throw IllegalStateException("Connection already released")
        }

        override fun close() {
            if (connection == null)
                return

            // The field is nulled before the release, so a second close returns early and never
            // releases twice.
            connection = null
            releaseConnection()
        }

        override fun beginTransaction() = getConnection().beginTransaction()
        override fun isTransactionStarted() = getConnection().isTransactionStarted()
        override fun getTransactionId(): String = getConnection().transactionId
        override fun commit() = getConnection().commit()
        override fun rollback() = getConnection().rollback()
        override fun execute(sqlOperator: SqlOperator) = getConnection().execute(sqlOperator)
        override fun executeBatch(sqlOperators: List<SqlOperator>) = getConnection().executeBatch(sqlOperators)
        override fun update(dmlOperator: DmlOperator) = getConnection().update(dmlOperator)

        override fun executeQuery(
            sqlQuery: SqlOperator,
            paramsMap: MutableMap<SqlIdentifier, ConstantSqlExpression>
        ): ISqlRowSet = getConnection().executeQuery(sqlQuery, paramsMap)

        override fun executeQuery(sqlQuery: SqlOperator): ISqlRowSet = getConnection().executeQuery(sqlQuery)

        override fun executeQuery(
            sqlQuery: SqlOperator,
            paramsMap: MutableMap<SqlIdentifier, ConstantSqlExpression>,
            cursorUsage: CursorUsage
        ): ISqlRowSet = getConnection().executeQuery(sqlQuery, paramsMap, cursorUsage)

        override fun executeQuery(sqlQuery: SqlOperator, cursorUsage: CursorUsage): ISqlRowSet {
            return getConnection().executeQuery(sqlQuery, cursorUsage)
        }

        fun isClosed() = connection == null

        override fun evict() = getConnection().evict()
        /**
         * The answer comes from the manager, so it works even after the wrapper has been released.
         */
        override fun getDatabaseType() = this@TreeSqlConnectionManager.databaseType
        override fun bulkInsert(
            tableDescription: TableDescription,
            columnDescriptions: List<BulkColumnDescription>,
            rowsData: Iterator<Array<Any?>>,
            unsafe: Boolean
        ) {
            return getConnection().bulkInsert(tableDescription, columnDescriptions, rowsData, unsafe)
        }

        override fun getDbmsVersion(): IDbmsVersion? = getConnection().dbmsVersion

        override fun cancelAllQueries() = getConnection().cancelAllQueries()

        override fun isCancelled(): Boolean = getConnection().isCancelled()
    }

    override fun interruptAllQueries() {
        // This may run on another thread. The flag is set under the monitor so getConnectionInt
        // refuses new connections from then on, and it is never cleared in this class. The cancel
        // call itself runs outside the monitor.
        val connectionToCancel = synchronized(this) {
            // Если запросы уже прерваны, то ничего не делаем.
            if (isCancelled) {
                return
            }

            isCancelled = true

            activeConnection
        }

        // With no connection held there is nothing to cancel, and the flag alone blocks later
        // acquisition.
        connectionToCancel?.cancelAllQueries()
    }

    override fun rowSetCreated(rowSet: ITreeSqlRowSet) {
        // The flag records whether the row set was opened inside a transaction, which decides
        // whether doRollback closes it.
        rowSets[rowSet] = isTransactionStarted()
    }

    override fun rowSetClosed(rowSet: ITreeSqlRowSet) {
        rowSets.remove(rowSet)
        // Closing the last row set that kept the connection lets it be released.
        releaseConnection()
    }

    override fun scopeCreated(id: Int) {
        tempTablesScopes.add(id)
    }

    override fun scopeClosed(id: Int) {
        tempTablesScopes.remove(id)
        // Closing the last temp-table scope can likewise release the connection.
        releaseConnection()
    }

    private fun releaseConnection() {
        // Any open temp-table scope or any transaction state other than NO_TRANSACTION keeps the
        // connection.
        if (tempTablesScopes.isEmpty() && currentState == State.NO_TRANSACTION) {
            // Освобождать соединение когда нет транзакции, но продолжаем использовать его в рамках транзакции
            if (rowSets.entries.all { it.key is ITreeSqlConstantRowSet }) {
                closeActiveConnection()
            }
        }
    }

    private fun closeActiveConnection() {
        if (activeConnection == null) return

        trySqlConnection {
            // A cancelled connection or an interrupted thread leads to evict instead of close, so
            // the connection is dropped from pools rather than reused.
            if (!activeConnection!!.isCancelled && !Thread.currentThread().isInterrupted) {
                activeConnection!!.close()
            } else {
                // Если соединение уже отменено, то считаем его поломанным и выключаем из пулов.
                activeConnection!!.evict()
            }
        }

        // The field is cleared only if trySqlConnection returned normally. After a failure, the
        // old reference stays.
        activeConnection = null
    }

    private object DatabaseLockProvider {
        /**
         * Every manager in the process shares one fair lock per connection info, so waiters get
         * the lock in arrival order. Entries are never removed.
         */
        private val locks = mutableMapOf<IDatabaseConnectionInfo, ReentrantLock>()

        @Synchronized
        fun getLock(connectionInfo: IDatabaseConnectionInfo): ReentrantLock {
            return locks.getOrPut(connectionInfo) { ReentrantLock(true) }
        }
    }

    private fun getDatabaseLock(): ReentrantLock {
        return DatabaseLockProvider.getLock(connectionInfo)
    }

    private fun closeRowSets() {
        // The map is copied because closing a row set calls rowSetClosed, which removes entries
        // from rowSets during the loop.
        val map = rowSets.toMap()
        for ((rowSet, needClose) in map) {
            if (needClose) {
                rowSet.close()
            }
        }
    }
}
