package com.e1c.g5.treesql.execution.impl

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for the statement caches: why a cached statement could not be reused.
 */
internal val CACHE_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Cache")
