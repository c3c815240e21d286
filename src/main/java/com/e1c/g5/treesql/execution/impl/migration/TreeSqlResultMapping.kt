package com.e1c.g5.treesql.execution.impl.migration

import com._1c.dmf.model.migration.ResultMapping
import com.e1c.g5.treesql.lang.execution.ColumnMapping

/**
 * `ResultMapping` implementation for TreeSQL migration control query.
 */
class TreeSqlResultMapping(val mapping: List<ColumnMapping>
) : ResultMapping()
