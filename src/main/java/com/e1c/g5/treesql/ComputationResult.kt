package com.e1c.g5.treesql

/**
 * The result of computing an expression as a constant.
 */
sealed class ComputationResult {
    /**
     * The expression was computed to [result] (null is NULL).
     */
    data class Computed(val result: Any?) : ComputationResult()

    /**
     * The expression depends on something that is not known before the statement runs.
     */
    object NotComputable : ComputationResult() {
        /**
         * Gives a readable name instead of the class name and hash.
         */
        override fun toString(): String = "NotComputable"
    }
}
