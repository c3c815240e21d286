/*
 * Groups one temp-table creation: its create statement with an optional insert and an optional
 * index statement.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.execution.impl.ProcessedStatement

data class TempTableCreationCommand(
	val create: ProcessedStatement.CreateTempTable,
	val insert: ProcessedStatement.Other?,
	val index: CreateIndexStatement?)
