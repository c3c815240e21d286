package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/**
 * Hands out constant computers bound to one statement's parameter values.
 */
interface IConstComputerProvider {
    /**
     * Returns a computer that evaluates constant expressions with [parameterValues] and the
     * statement's [derivativeParameters].
     */
    fun getComputer(
        parameterValues: ParameterMetaContainer,
        derivativeParameters: Map<ShortName, DerivativeParameter>
    ): IConstComputer
}
