package com.e1c.g5.treesql.execution.impl.caching

import java.util.BitSet

/**
 * The part of a processed statement's cache key that depends on the user's rights.
 */
internal sealed class RightsKey {
    /**
     * Regular users: which required views carry a row-level predicate, and which used read rights
     * are granted (bits in the sorted order of the names).
     */
    data class Regular(
        val rlsPredicatePresence: BitSet,
        val readRightPresence: BitSet
    ) : RightsKey()

    /** Anonymous users, who all share one key. */
    data object Anonymous : RightsKey()

    /** Access control without cache partition: the statement needs no rights in its key. */
    data object NoRlsStatement : RightsKey()
}
