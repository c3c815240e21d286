package com.e1c.g5.treesql.execution.impl.dmf

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-level logger keyed to the translator class, so its output is grouped under it.
 */
private val LOGGER: Logger = LoggerFactory.getLogger(DmfSourceTranslator::class.java)
