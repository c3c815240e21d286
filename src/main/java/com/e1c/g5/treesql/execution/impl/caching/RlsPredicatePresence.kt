package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ViewOperation
import java.util.BitSet
import java.util.SortedMap

/**
 * Bit i is set when the i-th view of [requiredRights] (in sorted order) is read and its reading
 * is restricted by a row-level predicate, so masks are comparable only for the same views.
 */
fun fillRlsPredicatePresence(
    accessControl: IAccessControl,
    requiredRights: Map<LongName, Set<ViewOperation>>
): BitSet {
    // Bit order follows the key order, so equal view sets give comparable masks. A map that is not
    // sorted throws IllegalArgumentException.
    require(requiredRights is SortedMap<LongName, Set<ViewOperation>>)
    // An empty map gives an empty mask.
    return BitSet(requiredRights.size).also { bitSet ->
        requiredRights.entries.forEachIndexed { i, (view, operations) ->
            bitSet[i] = ViewOperation.READ in operations && accessControl.hasReadPredicate(view)
        }
    }
}
