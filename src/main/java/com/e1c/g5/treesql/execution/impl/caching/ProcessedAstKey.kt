/*
 * Combines three parts into one data-class key for cached processed trees: a rights key chosen by
 * the access control's cache partition, the parameter facets, and the view projections of the
 * transient sources. Equality and hashing cover all three parts, so a cached entry is reused only
 * when rights, parameter types and temporary-table projections all match. The parameter and
 * projection parts rely on sorted inputs to keep their element order stable.
 */
package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.nanooptimizations.optimizeSmallList
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.treesql.lang.execution.AccessControlCachePartition
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import java.util.SortedSet

internal data class ProcessedAstKey(
    val rights: RightsKey,
    val parameters: ParametersKey,
    val tempTableViewProjections: List<ViewProjection>
) {
    override fun toString(): String {
        return buildString {
            append("rights=(").append(rights).append(");")
            append("parameters=").append(parameters).append(';')
            // joinToString uses its default ", " separator, so two projections render as
            // tempTables={p1, p2}.
            append("tempTables={").append(tempTableViewProjections.joinToString(prefix = "", postfix = "")).append('}')
        }
    }

    companion object {
        fun create(
            accessControl: IAccessControl,
            typeMap: PrimitiveTypeMap,
            overallAstCachingInfo: OverallAstCachingInfo,
            parameters: ParameterMetaContainer,
            viewProjectionGetter: (LongName) -> ViewProjection
        ): ProcessedAstKey {
            // REGULAR keys record what fillRlsPredicatePresence and fillReadRightPresenceMask
            // return, while ANONYMOUS maps every caller to the same singleton key.
            val rightsKey = when (accessControl.cachePartition) {
                AccessControlCachePartition.REGULAR -> RightsKey.Regular(
                    fillRlsPredicatePresence(accessControl, overallAstCachingInfo.requiredRights),
                    fillReadRightPresenceMask(accessControl, overallAstCachingInfo.usedReadRights)
                )
                AccessControlCachePartition.ANONYMOUS -> RightsKey.Anonymous
                // check throws IllegalStateException when either result is non-empty; an empty
                // read mask means no used read right was granted.
                AccessControlCachePartition.NO -> {
                    check(fillRlsPredicatePresence(accessControl, overallAstCachingInfo.requiredRights).isEmpty())
                    check(fillReadRightPresenceMask(accessControl, overallAstCachingInfo.usedReadRights).isEmpty())
                    RightsKey.NoRlsStatement
                }
            }
            val parametersKey = ParametersKey.create(
                typeMap, overallAstCachingInfo.parameterBounds,
                parameters
            )
            // A sorted set keeps the projection order stable between equal keys
            require(overallAstCachingInfo.transientSources is SortedSet<*>)
            // Mapping walks the sorted set in order, so the projection list lines up position by
            // position between equal keys.
            return ProcessedAstKey(
                rightsKey,
                parametersKey,
                overallAstCachingInfo.transientSources.map(viewProjectionGetter).optimizeSmallList()
            )
        }
    }
}
