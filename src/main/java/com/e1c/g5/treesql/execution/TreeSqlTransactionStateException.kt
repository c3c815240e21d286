/*
 * Transaction-state exceptions extend the connection exception, passing the error text as the
 * message and defaulting to recoverable. Nested subclasses cover a missing transaction and a
 * rollback-only one, and the rollback-only one builds its text from the cause.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.treesql.execution.impl.IMessageList

/**
 * Базовый класс исключений, связанных с состоянием транзакции.
 */
open class TreeSqlTransactionStateException(val error: String, isRecoverableException: Boolean = true, cause: Throwable? = null) :
    TreeSqlConnectionException(isRecoverableException, error, cause) {

    /**
     * Ошибка - нет активной транзакции.
     */
    class TreeSqlNoActiveTransactionException : TreeSqlTransactionStateException(IMessageList.messages.no_active_transaction_found())

    /**
     * Ошибка - транзакция помечена "только для отката".
     */
    class TreeSqlRollbackOnlyTransactionException(cause: Throwable? = null) : TreeSqlTransactionStateException(ErrorMessage.getMessage(cause), true, cause) {

        companion object ErrorMessage {
            /**
             * Builds the rollback-only text. A null cause, or a cause whose message is null or
             * blank, yields only the base text.
             */
            fun getMessage(cause: Throwable?): String {
                val reasonMessage = cause?.message
                return if (reasonMessage.isNullOrBlank()) {
                    IMessageList.messages.rollback_only_transaction()
                } else {
                    // Otherwise the base text and the reason text are joined with a single space.
                    IMessageList.messages.rollback_only_transaction() + ' ' + IMessageList.messages.rollback_only_transaction_reason(reasonMessage)
                }
            }
        }

    }

}
