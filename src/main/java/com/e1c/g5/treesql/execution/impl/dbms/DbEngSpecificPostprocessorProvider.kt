/*
 * Supplies DbEng-specific postprocessing choices. It picks one of two sliced postprocessors, and
 * it widens the base rules for which query nodes are unsupported.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression

object DbEngSpecificPostprocessorProvider : DbmsSpecificPostprocessorProviderBase() {
    /**
     * True selects the variant for DMF source output; false selects the SQL variant.
     */
    override fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor {
        return when (forDmfSource) {
            true -> DbEngSpecificSlicedPostprocessorForSource
            false -> DbEngSpecificSlicedPostprocessorForSql
        }
    }

    /**
     * A node is unsupported if the base rule rejects it, if it is a SELECT with a non-null offset,
     * or if it is either instant conversion function.
     */
    override fun isUnsupportedDomainNode(viewProvider: IViewProvider, node: IQueryNode, dbmsVersion: IDbmsVersion?): Boolean =
        super.isUnsupportedDomainNode(viewProvider, node, dbmsVersion) ||
                node is SelectStatement && node.offset !== null ||
                node is DateTimeToInstantFunctionExpression ||
                node is InstantToDateTimeFunctionExpression
}
