package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.source.SourceIdentifier

/**
 * One shared identifier, so every use of the select source refers to the same name.
 */
val SELECT_SOURCE_NAME = SourceIdentifier.sourceName("select_source")
