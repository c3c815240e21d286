/*
 * Rewrites PostgreSQL domain statements before they are sent to the DBMS, acting only on DML
 * statements that have a FROM clause.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.IDmlWithFromStatement
import com.e1c.g5.treesql.ast.statements.IStatement

/**
 * DBMS-specific domain query postprocessor for requests sent to PostgreSQL
 */
internal class PostgreSqlSpecificDomainPostprocessor(
	private val viewProvider: IViewProvider
) : IDbmsSpecificDomainPostprocessor {
	override fun process(statement: IStatement) {
		// Other statement kinds pass through unchanged.
		if (statement is IDmlWithFromStatement) processUpdateDelete(viewProvider, false, statement)
	}
}
