/*
 * Supplies MS SQL Server behaviour on top of the shared provider base. It returns one sliced
 * postprocessor for every source kind, adds node kinds that the domain part rejects and treats no
 * sliced node as unsupported. It also checks for MS SQL 2016 or later.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com._1c.dmf.sqlframework.MsSqlVersion
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression

/**
 * Provider for query postprocessors specific to MS SQL Server
 */
internal object MsSqlSpecificPostprocessorProvider : DbmsSpecificPostprocessorProviderBase() {
	/**
	 * forDmfSource is ignored, so the DMF source and SQL string paths share the same sliced
	 * postprocessor.
	 */
	override fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor =
		MsSqlSpecificSlicedPostprocessor

	/**
	 * A node is rejected if the base rejects it, if it is a SELECT that has an offset, or if it is
	 * an instant/date-time conversion function.
	 */
	override fun isUnsupportedDomainNode(viewProvider: IViewProvider, node: IQueryNode, dbmsVersion: IDbmsVersion?) =
		super.isUnsupportedDomainNode(viewProvider, node, dbmsVersion)
			|| node is SelectStatement && node.offset != null
			|| node is DateTimeToInstantFunctionExpression
			|| node is InstantToDateTimeFunctionExpression

	override fun isUnsupportedSlicedNode(viewProvider: IViewProvider, node: IQueryNode, dbmsVersion: IDbmsVersion?) =
		false
}

/** Returns true if [dbmsVersion] is specific version and it's equal or higher than Mssql 2016 */
internal fun isMsSql2016OrHigher(dbmsVersion: IDbmsVersion?): Boolean {
	// Null or any non-MsSqlVersion value yields false; otherwise the version is compared against
	// MSSQL2016 by its ordering.
	return dbmsVersion is MsSqlVersion && MsSqlVersion.MSSQL2016 <= dbmsVersion
}
