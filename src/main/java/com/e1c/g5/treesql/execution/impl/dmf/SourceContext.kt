/*
 * Holds the translator and processor that createContext builds together.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.sourceframework.ISourceProcessor

internal class SourceContext(
        val sourceTranslator: DmfSourceTranslator,
        val sourceProcessor: ISourceProcessor
)
