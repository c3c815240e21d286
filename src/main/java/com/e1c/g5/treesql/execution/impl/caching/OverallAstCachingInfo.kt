package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.execution.impl.ProcessedStatement
import com.e1c.g5.treesql.lang.execution.ViewOperation

/**
 * Summary of what a cached statement needs before it can be reused: rights to check, transient
 * sources that must exist, read rights used, and how each parameter bounds caching.
 */
data class OverallAstCachingInfo(
    val requiredRights: Map<LongName, Set<ViewOperation>>,
    val transientSources: Set<LongName>,
    val usedReadRights: Set<LongName>,
    val parameterBounds: Map<ShortName, ParameterCachingBound>
) {
    companion object {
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

    override fun toString(): String = buildString {
        // Parts are separated by ";" and each collection is wrapped in braces, so an empty
        // collection prints as "{}".
        append("requiredRights = {${requiredRightsToString()}};")
        append("transientSources = {${transientSources.joinToString { it.fullName }}};")
        append("usedReadRights = {${usedReadRights.joinToString { it.fullName }}};")
        append("parameterBounds = {${parameterBoundsToString()}}")
    }

    // Each right is shown by the first letter of its English term
    private fun requiredRightsToString(): String = requiredRights.entries.joinToString {
        val (viewName, rights) = it
        "${viewName.fullName}->${rights.joinToString(separator = "") { v -> v.term.en()[0].toString() }}"
    }

    private fun parameterBoundsToString(): String = parameterBounds.entries.joinToString {
        val (parameter, bound) = it
        "${parameter.fullName}${bound.getString()}"
    }

    /**
     * The when has no else branch, so adding a bound constant makes this fail to compile until it
     * gets a symbol.
     */
    private fun ParameterCachingBound.getString(): String = when (this) {
        ParameterCachingBound.NONE -> "-"
        ParameterCachingBound.TYPE_DESCRIPTION -> "+"
    }
}
