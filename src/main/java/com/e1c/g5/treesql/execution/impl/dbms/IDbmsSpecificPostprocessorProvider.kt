package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.IStatement

/**
 * Part of dynamic double dispatch for processing of queries specific to particular DBMSs.
 *
 * Decides whether a query is executed through the DMF source, and supplies postprocessors
 * for the domain and sliced parts of the query.
 */
interface IDbmsSpecificPostprocessorProvider {
	/**
	 * Returns whether given [statement] can be executed through direct DMF domain call with [viewProvider],
	 * after processing all nodes by [getDomainPostProcessor] processor
	 */
	fun needExecuteThroughDmfSourceDomain(
		viewProvider: IViewProvider,
		statement: IStatement,
		dbmsVersion: IDbmsVersion?
	): Boolean

	/**
	 * Returns whether given [statement] can be preliminary prepared by [getDomainPostProcessor]
	 * and then executed through direct DMF sliced call
	 */
	fun needExecuteThroughDmfSourceSliced(
		viewProvider: IViewProvider,
		statement: IStatement,
		dbmsVersion: IDbmsVersion?
	): Boolean

	/**
	 * @return processor for domain part of query, it executes before executing domain part of query against DBMS;
	 * null by default
	 */
	fun getDomainPostProcessor(viewProvider: IViewProvider): IDbmsSpecificDomainPostprocessor? = null

	/**
	 * Returns a post-processing processor for sliced part of query depending on the type of source being used
	 *
	 * @param forDmfSource shows the type of source, returned processor may depend on it
	 */
	fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor
}
