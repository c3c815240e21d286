package com.e1c.g5rt.exceptions.common

/**
 * Thrown when work is stopped because its thread was interrupted or its query was cancelled.
 */
class G5InterruptedException(cause: Throwable? = null) : RuntimeException("Interrupted", cause) {

    companion object {
        /**
         * Throws when the current thread is interrupted; the thread's interrupted status is
         * cleared, as for [InterruptedException].
         */
        @JvmStatic
        fun throwOnThreadInterrupted() {
            // The interrupted flag is cleared before the throw. A caller that catches this and
            // needs the thread to stay interrupted must set the flag again.
            if (Thread.interrupted()) {
                throw G5InterruptedException()
            }
        }
    }
}
