/*
 * Supplies PostgreSQL behaviour on top of the shared provider base. It rejects full joins and
 * instant/date-time conversions in the domain part, and treats no sliced node as unsupported.
 * Unlike the interface default of null, it always provides a domain postprocessor. The sliced
 * postprocessor is chosen by whether the query runs through the DMF source or is sent as an SQL
 * string.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression

/**
 * Provider for query postprocessors specific to PostgreSQL
 */
internal object PostgreSqlSpecificPostprocessorProvider : DbmsSpecificPostprocessorProviderBase() {
	/** Full joins and date-time/instant conversion functions are not supported in domain queries */
	override fun isUnsupportedDomainNode(
		viewProvider: IViewProvider,
		node: IQueryNode,
		dbmsVersion: IDbmsVersion?
	) = super.isUnsupportedDomainNode(viewProvider, node, dbmsVersion)
		|| node is JoinFromListItem && node.type == JoinType.FULL
		|| node is DateTimeToInstantFunctionExpression
		|| node is InstantToDateTimeFunctionExpression

	/**
	 * A new instance is built on each call and bound to the given view provider.
	 */
	override fun getDomainPostProcessor(viewProvider: IViewProvider): IDbmsSpecificDomainPostprocessor =
		PostgreSqlSpecificDomainPostprocessor(viewProvider)

	/**
	 * true selects the DMF source variant; false selects the SQL string variant.
	 */
	override fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor = when {
		forDmfSource -> PostgreSqlSpecificSlicedPostprocessorForSource
		else -> PostgreSqlSpecificSlicedPostprocessorForSql
	}

	/** No sliced node is considered unsupported */
	override fun isUnsupportedSlicedNode(viewProvider: IViewProvider, node: IQueryNode, dbmsVersion: IDbmsVersion?) =
		false
}
