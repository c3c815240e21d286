package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/**
 * The rights of the user that runs statements: which operations on which views are granted and which row-level
 * restrictions apply.
 */
interface IAccessControl {
    /**
     * Whether [operation] on [view] is granted.
     */
    fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean

    /**
     * The row-level restriction of reading [view]; to be asked only where [hasReadPredicate] is true.
     */
    fun getReadPredicate(view: LongName): ProtectionPredicate

    /**
     * Whether reading [view] is restricted by a row-level predicate.
     */
    fun hasReadPredicate(view: LongName): Boolean

    /**
     * How statements processed under this access control share the statement cache.
     */
    val cachePartition: AccessControlCachePartition

    /**
     * The values of the parameters that read predicates refer to.
     */
    val readPredicateArguments: Map<ShortName, Any>
}
