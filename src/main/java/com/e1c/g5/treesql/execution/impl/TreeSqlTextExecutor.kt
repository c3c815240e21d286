package com.e1c.g5.treesql.execution.impl

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named logger rather than class-based, so its output can be configured under the "TreeSql.Text"
 * category on its own.
 */
private val TEXT_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Text")
