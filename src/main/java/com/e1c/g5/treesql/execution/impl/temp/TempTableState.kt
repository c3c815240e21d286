/*
 * Records whether a temp table exists; an existing one carries its view, its view mapping, its
 * create statement and its index statement when one was given.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement

internal sealed class TempTableState {
	object NotExists: TempTableState()

	class Exists(
			val view: ITempTableView,
			val mapping: ViewMapping,
			val createTableStatement: CreateTempTableStatement,
			val createIndexStatement: CreateIndexStatement?):
				TempTableState()
}
