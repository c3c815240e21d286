package com.e1c.g5.treesql.execution

/**
 * Connection to an external table, which is located outside the current schema.
 */
sealed class ExternalConnection
