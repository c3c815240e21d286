/*
 * Holds the conditions a cached statement needs from its environment: required view operations,
 * transient sources, used read rights and parameter bounds, copied by create from a
 * ProcessedStatement's caching info. areOverallCachingConditionsMeet checks the conditions against
 * the current access control, view provider and parameter values, reading only requiredRights and
 * transientSources. The toString helpers print a compact single-line form for the cache debug log.
 */
package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.execution.impl.CACHE_LOGGER
import com.e1c.g5.treesql.execution.impl.ProcessedStatement
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getValueBasedSourceParameterName
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.isValueBasedSourceName
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

data class OverallAstCachingInfo(
    val requiredRights: Map<LongName, Set<ViewOperation>>,
    val transientSources: Set<LongName>,
    val usedReadRights: Set<LongName>,
    val parameterBounds: Map<ShortName, ParameterCachingBound>
) {
    companion object {
        /**
         * Only the keys of transientSourceProjections are kept, so the projections themselves are
         * not part of this info.
         */
        fun create(processedStatement: ProcessedStatement): OverallAstCachingInfo {
            val cachingInfo = processedStatement.cachingInfo
            return OverallAstCachingInfo(
                requiredRights = cachingInfo.requiredRights,
                transientSources = cachingInfo.transientSourceProjections.keys,
                usedReadRights = cachingInfo.usedReadRights,
                parameterBounds = cachingInfo.parameterBounds
            )
        }
    }

    /**
     * Sections are joined by ";" with no space, and each section's entries are joined by
     * joinToString's default ", ".
     */
    override fun toString(): String = buildString {
        append("requiredRights = {${requiredRightsToString()}};")
        append("transientSources = {${transientSources.joinToString { it.fullName }}};")
        append("usedReadRights = {${usedReadRights.joinToString { it.fullName }}};")
        append("parameterBounds = {${parameterBoundsToString()}}")
    }

    // Each right is shown by the first letter of its English term
    private fun requiredRightsToString(): String = requiredRights.entries.joinToString {
        // The letters of one view's rights are concatenated with no separator, so rights whose
        // terms start with the same letter look the same in the output.
        val (viewName, rights) = it
        "${viewName.fullName}->${rights.joinToString(separator = "") { v -> v.term.en()[0].toString() }}"
    }

    /**
     * Each entry is the parameter name followed directly by a one-character marker, for example a
     * parameter P with TYPE_DESCRIPTION prints as "P+".
     */
    private fun parameterBoundsToString(): String = parameterBounds.entries.joinToString {
        val (parameter, bound) = it
        "${parameter.fullName}${bound.getString()}"
    }

    /**
     * This when has no else branch, so any new ParameterCachingBound value needs its own marker
     * here.
     */
    private fun ParameterCachingBound.getString(): String = when (this) {
        ParameterCachingBound.NONE -> "-"
        ParameterCachingBound.TYPE_DESCRIPTION -> "+"
    }
}

/**
 * Empty info yields true; otherwise the first missing privilege or unavailable transient source
 * ends the check with false.
 */
fun areOverallCachingConditionsMeet(
    accessControl: IAccessControl,
    viewProvider: IViewProvider,
    parameterValues: ParameterMetaContainer,
    info: OverallAstCachingInfo
): Boolean {
    for ((viewName, operations) in info.requiredRights) {
        for (operation in operations) {
            // Every operation of every view must be granted, and the first denied one is logged
            // before returning.
            if (!accessControl.isPrivilegeGranted(viewName, operation)) {
                CACHE_LOGGER.debug("No right {} for view {}", operation, viewName)
                return false
            }
        }
    }
    // any stops at the first unavailable source, whose reason hasTransientView has already logged.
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
        // Both zero matches and more than one match count as not found.
        if (findView(null, name).size != 1) {
            CACHE_LOGGER.debug("Required temp table not found {}", name)
        } else return true
    }
    return false
}
