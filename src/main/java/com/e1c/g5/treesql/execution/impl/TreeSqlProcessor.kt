package com.e1c.g5.treesql.execution.impl

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for domain-processed query output.
 */
internal val DOMAIN_PROCESSED_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Domain.Processed")

/**
 * Logger for database-level activity.
 */
internal val DB_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Db")
