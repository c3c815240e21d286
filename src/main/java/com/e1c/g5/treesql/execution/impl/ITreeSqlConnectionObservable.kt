/*
 * Lets ITreeSqlConnectionObserver instances be added and removed to receive connection events.
 */
package com.e1c.g5.treesql.execution.impl

interface ITreeSqlConnectionObservable {
    fun subscribe(observer: ITreeSqlConnectionObserver)
    fun unsubscribe(observer: ITreeSqlConnectionObserver)
}
