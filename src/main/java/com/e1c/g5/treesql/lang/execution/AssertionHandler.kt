package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.TreeSqlExecutionException

/**
 * Turns the failures of the assertions a statement checks while it runs into execution errors.
 */
object AssertionHandler {
    /**
     * The execution error for the failed assertion with [message]; [isJson] tells that the message is the JSON form
     * of a localizable message rather than plain text.
     */
    fun makeExecutionException(message: String, isJson: Boolean, cause: Throwable): TreeSqlExecutionException {
        val text = if (isJson) {
            TODO("issue 6: text of an assertion message given in JSON form")
        } else {
            message
        }
        return TreeSqlExecutionException(true, text, cause)
    }
}
