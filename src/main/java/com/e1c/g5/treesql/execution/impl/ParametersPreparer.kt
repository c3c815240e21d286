package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Turns a caller's parameter values into the [ParameterMetaContainer] a statement is processed
 * with: a [Collection] value becomes a list parameter, and the arguments of the access control's
 * read predicates are added.
 */
internal class ParametersPreparer(
    private val langAlias: LangAlias,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    private val accessControl: IAccessControl,
) {
    /**
     * Prepares host values; each one is first converted to a base value.
     */
    fun prepare(
        parameterValues: IHostParameterContainer,
        tempTablesScope: ITreeSqlTempTablesScope
    ): ParameterMetaContainer {
        val result = ParameterMetaContainer()
        for (name in parameterValues.names) {
            // Each value is converted before it is put, so whether it counts as a list is decided
            // on the base value.
            put(result, name, toBaseValue(parameterValues.getValue(name)))
        }
        // The read predicate arguments are put after the caller's values.
        addReadPredicateArguments(result)
        return result
    }

    /**
     * Prepares language-level values, which are base values already.
     */
    fun prepare(
        parameterValues: ParameterContainer,
        tempTablesScope: ITreeSqlTempTablesScope
    ): ParameterMetaContainer {
        val result = ParameterMetaContainer()
        for (name in parameterValues.names) {
            put(result, name, parameterValues.getValue(name))
        }
        addReadPredicateArguments(result)
        return result
    }

    private fun addReadPredicateArguments(result: ParameterMetaContainer) {
        for ((name, value) in accessControl.readPredicateArguments) {
            put(result, name, value)
        }
    }

    private fun put(result: ParameterMetaContainer, name: ShortName, value: Any?) {
        // Only a Collection is marked as a list parameter; for example, a list of three ids is
        // marked, but an array is not.
        result.setParameter(name, ParameterMetaContainer.Parameter(value, value is Collection<*>))
    }

    private fun toBaseValue(hostValue: Any?): Any? = baseValueConverter.toBase(hostValue)
}
