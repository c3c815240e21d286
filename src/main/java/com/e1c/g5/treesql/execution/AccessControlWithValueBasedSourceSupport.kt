/*
 * Wraps another IAccessControl so that names matching isValueBasedSourceName skip its checks:
 * every operation on them is granted and they report no read predicate. Other names, the cache
 * partition and the predicate arguments all go straight to impl.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.isValueBasedSourceName
import com.e1c.g5.treesql.lang.execution.AccessControlCachePartition
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ProtectionPredicate
import com.e1c.g5.treesql.lang.execution.ViewOperation

/**
 * Wrapper class that enables a currently built-in support for user-defined value-based sources in query execution.
 */
internal class AccessControlWithValueBasedSourceSupport(
    private val impl: IAccessControl
) : IAccessControl {

    override fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean {
        if (view.isValueBasedSourceName) {
            return true
        }
        return impl.isPrivilegeGranted(view, operation)
    }

    override fun getReadPredicate(view: LongName): ProtectionPredicate {
        // Callers must check hasReadPredicate first. That returns false for value-based names, so
        // reaching this line with one throws IllegalStateException.
        check(!view.isValueBasedSourceName)
        return impl.getReadPredicate(view)
    }

    override fun hasReadPredicate(view: LongName): Boolean {
        if (view.isValueBasedSourceName) {
            return false
        }
        return impl.hasReadPredicate(view)
    }

    override val cachePartition: AccessControlCachePartition
        get() = impl.cachePartition

    /**
     * Forwarded unchanged, so value-based sources add no predicate arguments.
     */
    override val readPredicateArguments: Map<ShortName, Any>
        get() = impl.readPredicateArguments

}
