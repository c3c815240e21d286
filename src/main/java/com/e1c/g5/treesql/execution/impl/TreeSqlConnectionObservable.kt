package com.e1c.g5.treesql.execution.impl

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps a connection's observers and tells each of them about its events, in subscription
 * order. Observers may subscribe or unsubscribe while an event is being delivered.
 */
class TreeSqlConnectionObservable : ITreeSqlConnectionObservable, ITreeSqlConnectionObserver {
    /**
     * Each delivery walks a snapshot of the list. An observer added during an event first hears
     * the next one, and one removed still gets the current one.
     */
    private val observers = CopyOnWriteArrayList<ITreeSqlConnectionObserver>()

    override fun subscribe(observer: ITreeSqlConnectionObserver) {
        // The list keeps duplicates, so an observer subscribed twice gets each event twice.
        observers.add(observer)
    }

    override fun unsubscribe(observer: ITreeSqlConnectionObserver) {
        observers.remove(observer)
    }

    override fun beforeCloseConnection() = observers.forEach { it.beforeCloseConnection() }

    override fun afterBeginTransaction() = observers.forEach { it.afterBeginTransaction() }

    override fun afterCommitTransaction() = observers.forEach { it.afterCommitTransaction() }

    override fun afterRollbackTransaction() = observers.forEach { it.afterRollbackTransaction() }
}
