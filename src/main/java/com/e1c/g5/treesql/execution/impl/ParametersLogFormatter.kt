package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Formats a statement's parameter values for the log only when [toString] is called, i.e. when
 * the logger really writes the message.
 */
internal class ParametersLogFormatter(
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val langAlias: LangAlias,
    private val parameterValues: ParameterMetaContainer,
) {
    /**
     * Only this call formats the values, so while debug logging is off, the formatter costs just
     * its creation.
     */
    override fun toString(): String = parameterValues.toString()
}
