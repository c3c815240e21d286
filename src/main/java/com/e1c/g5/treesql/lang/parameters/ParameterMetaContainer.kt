package com.e1c.g5.treesql.lang.parameters

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ValueTypeDomainDeterminer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.unionTypeDomains

/**
 * The parameters of a statement prepared for processing: the value of each parameter, and the rows of each
 * value-based source given as a parameter.
 */
class ParameterMetaContainer {
    /**
     * Insertion-ordered: replacing a value keeps the name at its first position.
     */
    private val parameters = LinkedHashMap<ShortName, Parameter>()
    /**
     * Values may be null; hasSource tests the key, so a source set to null still counts as set.
     */
    private val sources = LinkedHashMap<ShortName, Any?>()

    /**
     * Names of the parameters that have a value, in the order they were set.
     */
    val parameterNames: Set<ShortName>
        get() = parameters.keys

    /**
     * Sets the value of parameter [name], replacing an earlier one.
     */
    fun setParameter(name: ShortName, parameter: Parameter) {
        // A later call replaces the value but keeps the name's original place in parameterNames.
        parameters[name] = parameter
    }

    /**
     * Returns parameter [name].
     *
     * @throws NoSuchElementException when the parameter has no value
     */
    fun getParameter(name: ShortName): Parameter =
        parameters[name] ?: throw NoSuchElementException("No value of parameter $name")

    /**
     * Sets the rows of the value-based source given as parameter [name].
     */
    fun setSource(name: ShortName, rows: Any?) {
        sources[name] = rows
    }

    /**
     * Whether the value-based source parameter [name] is set.
     */
    fun hasSource(name: ShortName): Boolean = name in sources

    /**
     * Only the parameters are shown; the sources are left out.
     */
    override fun toString(): String = parameters.toString()

    /**
     * The value of one parameter.
     */
    class Parameter(
        /** The value: a base value, or a list of base values when [isList] is set. */
        val value: Any?,
        /** Whether the value is a list of values (used as `IN (&parameter)`). */
        val isList: Boolean
    ) {
        /**
         * The types of the value (of the elements, for a list) in [typeMap], each with the descriptor that holds
         * the value (all the elements of that type, for a list).
         */
        fun getType(typeMap: PrimitiveTypeMap): TypeMirrorDomain {
            // A single value gets the type domain of that value alone.
            if (!isList) {
                return ValueTypeDomainDeterminer.inferTypeDomain(typeMap, value)
            }
            // A list value must be a Collection, or the cast throws; the element domains are
            // merged into one, so a list of one integer and one string yields both types.
            return unionTypeDomains(
                (value as Collection<*>).map { ValueTypeDomainDeterminer.inferTypeDomain(typeMap, it) }
            )
        }

        override fun toString(): String = if (isList) "list $value" else value.toString()
    }
}
