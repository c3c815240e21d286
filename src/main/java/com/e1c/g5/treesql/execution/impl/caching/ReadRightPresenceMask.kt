/*
 * Sets bit i when READ is granted on the i-th name of the sorted set; for {A, B, C} with only B
 * granted, only bit 1 is set.
 */
package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ViewOperation
import java.util.BitSet
import java.util.SortedSet

fun fillReadRightPresenceMask(
    accessControl: IAccessControl,
    usedReadRights: Set<LongName>
): BitSet {
    require(usedReadRights is SortedSet<LongName>)
    // The size argument only sets initial capacity; BitSet equality compares set bits alone.
    return BitSet(usedReadRights.size).also { bitSet ->
        usedReadRights.asSequence().forEachIndexed { i, each ->
            bitSet[i] = accessControl.isPrivilegeGranted(each, ViewOperation.READ)
        }
    }
}
