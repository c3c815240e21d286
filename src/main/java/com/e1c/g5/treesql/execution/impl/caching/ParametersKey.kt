/*
 * Builds a cache key that describes the query parameters named in a bounds map, one facet per
 * parameter in the map's sorted name order. Each facet records the parameter's type set, whether
 * it is a list, and, when the bound asks for it, a type descriptor. The generated data-class
 * equality compares the facet lists element by element, so two keys match only when every facet
 * matches at the same position.
 */
package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import java.util.ArrayList
import java.util.SortedMap

internal data class ParametersKey(
    val facets: List<ParameterFacet>
) {
    override fun toString(): String = facets.joinToString(prefix = "{", postfix = "}")

    companion object {
        fun create(
            typeMap: PrimitiveTypeMap,
            bounds: Map<ShortName, ParameterCachingBound>,
            values: ParameterMetaContainer
        ): ParametersKey {
            // A sorted map keeps the facet order stable between equal keys
            require(bounds is SortedMap<ShortName, ParameterCachingBound>)
            val facets = ArrayList<ParameterFacet>(bounds.size)
            for ((name, bound) in bounds) {
                val parameter = values.getParameter(name)
                val domain = parameter.getType(typeMap)
                val set = domain.typeSet
                // Under NONE the description is null, so facets differ only by type set and list
                // flag.
                val description = when (bound) {
                    ParameterCachingBound.NONE -> null
                    ParameterCachingBound.TYPE_DESCRIPTION -> {
                        // single() throws unless the type set holds exactly one type, so this
                        // bound requires a parameter with one known type.
                        domain.typeDescriptor(set.single())
                    }
                }
                facets += ParameterFacet(
                    set,
                    description,
                    parameter.isList
                )
            }
            return ParametersKey(facets)
        }
    }
}
