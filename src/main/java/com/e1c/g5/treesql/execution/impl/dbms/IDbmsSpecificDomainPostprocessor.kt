package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.statements.IStatement

/**
 * Interface for DBMS-specific postprocessors to query AST
 *
 * Processes given domain statement (i.e. as sent to DBMS, in DBMS syntax),
 * making changes necessary for specific DBMS.
 */
interface IDbmsSpecificDomainPostprocessor {
	/**
	 * @param statement a [IStatement] to be sent to the DBMS
	 */
	fun process(statement: IStatement)
}
