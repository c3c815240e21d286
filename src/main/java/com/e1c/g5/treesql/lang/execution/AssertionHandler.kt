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
            // The Russian (default) text, else the first one.
            val texts = STRING_MEMBER.findAll(message).associate { unescape(it.groupValues[1]) to unescape(it.groupValues[2]) }
            // The Russian text wins, then the first member in text order (associate keeps
            // insertion order), then the raw message when no string member matched. A repeated key
            // keeps its last value.
            texts["ru"] ?: texts.values.firstOrNull() ?: message
        } else {
            message
        }
        return TreeSqlExecutionException(true, text, cause)
    }

    /** A string member of a JSON object: the JSON form of a message is an object of its texts by language. */
    private val STRING_MEMBER = Regex(""""((?:[^"\\]|\\.)*)"\s*:\s*"((?:[^"\\]|\\.)*)"""")

    private val ESCAPE = Regex("""\\(u[0-9a-fA-F]{4}|.)""")

    private fun unescape(text: String): String = ESCAPE.replace(text) {
        val c = it.groupValues[1]
        when (c[0]) {
            'u' -> c.substring(1).toInt(16).toChar().toString()
            'n' -> "\n"
            't' -> "\t"
            'r' -> "\r"
            else -> c
        }
    }
}
