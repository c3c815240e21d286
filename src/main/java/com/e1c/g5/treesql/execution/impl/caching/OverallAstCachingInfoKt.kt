@file:JvmName("OverallAstCachingInfoKt")

package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.execution.impl.CACHE_LOGGER
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getValueBasedSourceParameterName
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.isValueBasedSourceName
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/**
 * Returns true only when every required right is granted and every transient source is available;
 * empty info always passes.
 */
fun areOverallCachingConditionsMeet(
    accessControl: IAccessControl,
    viewProvider: IViewProvider,
    parameterValues: ParameterMetaContainer,
    info: OverallAstCachingInfo
): Boolean {
    for ((viewName, operations) in info.requiredRights) {
        for (operation in operations) {
            // Stops at the first missing right, logging only that one.
            if (!accessControl.isPrivilegeGranted(viewName, operation)) {
                CACHE_LOGGER.debug("No right {} for view {}", operation, viewName)
                return false
            }
        }
    }
    // Rights are checked first, so transient sources are looked up only when all rights pass.
    if (info.transientSources.any { !viewProvider.hasTransientView(parameterValues, it) }) return false
    return true
}

// A transient source is available if its value based parameter is set or its temp table is found exactly once
private fun IViewProvider.hasTransientView(
    parameterValues: ParameterMetaContainer,
    name: LongName
): Boolean {
    if (isValueBasedSourceName(name)) {
        val parameterName = getValueBasedSourceParameterName(name)
        if (!parameterValues.hasSource(parameterName)) {
            CACHE_LOGGER.debug("Required value based source parameter not set {}", name)
        } else return true
    } else {
        // Zero matches and more than one match both count as unavailable.
        if (findView(null, name).size != 1) {
            CACHE_LOGGER.debug("Required temp table not found {}", name)
        } else return true
    }
    return false
}
