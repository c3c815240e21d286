package com.e1c.g5.datalayer.misc

/**
 * Runs [block] on this resource and closes it afterwards, also when [block] fails; a `null`
 * receiver is passed on and nothing is closed. An exception from closing after a failure is added
 * to the failure as suppressed.
 */
inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R {
    // Records whether block threw, so finally knows whether a close error must be kept as
    // suppressed.
    var failure: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        failure = e
        throw e
    } finally {
        if (this != null) {
            // On success, an exception from close reaches the caller.
            if (failure == null) {
                close()
            } else {
                try {
                    close()
                } catch (closeFailure: Throwable) {
                    // The failure from block stays the one thrown.
                    failure.addSuppressed(closeFailure)
                }
            }
        }
    }
}
