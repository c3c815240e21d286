package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * DBMS specific part of the postprocessor to the sliced query AST.
 */
interface IDbmsSpecificSlicedPostprocessor {
	/**
	 * @param dependencies information for processing query
	 * @param statement statement to be processed
	 */
	fun process(
		dependencies: ISlicedPostprocessorDependencies,
		statement: IQueryNode
	)
}
