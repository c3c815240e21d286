/*
 * H2 provider. It extends the domain check so that FULL joins and both date-time/instant
 * conversion functions also force execution through the DMF source. It picks the source or the SQL
 * sliced postprocessor from forDmfSource, and it creates a domain postprocessor bound to the given
 * view provider. The sliced check is inherited unchanged.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression

object H2SpecificPostprocessorProvider : DbmsSpecificPostprocessorProviderBase() {
    /**
     * OR-ing with super keeps the base external-view rule. Only FULL joins are added, not other
     * join types.
     */
    override fun isUnsupportedDomainNode(
        viewProvider: IViewProvider,
        node: IQueryNode,
        dbmsVersion: IDbmsVersion?
    ): Boolean =
        super.isUnsupportedDomainNode(viewProvider, node, dbmsVersion)
                || node is JoinFromListItem && node.type == JoinType.FULL
                || node is DateTimeToInstantFunctionExpression
                || node is InstantToDateTimeFunctionExpression

    /**
     * true selects the source variant and false the SQL variant. Both are singletons.
     */
    override fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor =
        if (forDmfSource) H2SpecificSlicedPostprocessorForSource else H2SpecificSlicedPostprocessorForSql

    /**
     * Each call builds a new instance that holds the given view provider.
     */
    override fun getDomainPostProcessor(viewProvider: IViewProvider): IDbmsSpecificDomainPostprocessor =
        H2SpecificDomainPostprocessor(viewProvider)
}
