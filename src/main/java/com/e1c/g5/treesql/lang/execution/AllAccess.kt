package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/**
 * Access control that grants every operation on every view and restricts no rows.
 */
object AllAccess : IAccessControl {
    override fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean = true

    /**
     * Callers must check hasReadPredicate first; it is always false here, so a caller that keeps
     * that rule never gets this exception.
     */
    override fun getReadPredicate(view: LongName): ProtectionPredicate =
        throw IllegalStateException("No read predicate for $view: all access")

    override fun hasReadPredicate(view: LongName): Boolean = false

    /**
     * Regular: the rights key records the (all granted) read rights, so statements are never shared with a more
     * restricted access control.
     */
    override val cachePartition: AccessControlCachePartition
        get() = AccessControlCachePartition.REGULAR

    /**
     * No read predicates exist, so they need no arguments.
     */
    override val readPredicateArguments: Map<ShortName, Any>
        get() = emptyMap()
}
