/*
 * Supplies SQLite postprocessing. It hands out one of two sliced postprocessor singletons,
 * depending on whether the query targets a DMF source. It also widens the base check for nodes
 * SQLite cannot run, adding FULL joins and a fixed set of date-time function calls.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartChangeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodEndFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateToDateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfYearFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression

internal object SqLiteSpecificPostprocessorProvider : DbmsSpecificPostprocessorProviderBase() {
    /**
     * Both results are shared objects, so every call for the same flag returns the same instance.
     */
    override fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor =
        if (forDmfSource) SqLiteSpecificSlicedPostprocessorForSource else SqLiteSpecificSlicedPostprocessorForSql

    /**
     * The base rejection is tested first and the alternatives short-circuit. A join is refused
     * only when its type is FULL. Every listed date-time expression type is refused regardless of
     * its arguments.
     */
    override fun isUnsupportedDomainNode(viewProvider: IViewProvider, node: IQueryNode, dbmsVersion: IDbmsVersion?) =
        super.isUnsupportedDomainNode(viewProvider, node, dbmsVersion) ||
            (node is JoinFromListItem && node.type == JoinType.FULL) ||
            node is DateTimeAddFunctionExpression ||
            node is DateTimeDiffFunctionExpression ||
            node is DateTimePartFunctionExpression ||
            node is DateTimePartChangeFunctionExpression ||
            node is DateTimePeriodStartFunctionExpression ||
            node is DateTimePeriodEndFunctionExpression ||
            node is DateTimeToDateFunctionExpression ||
            node is DateToDateTimeFunctionExpression ||
            node is DateTimeToTimeFunctionExpression ||
            node is DayOfWeekFunctionExpression ||
            node is DayOfYearFunctionExpression ||
            node is DateTimeToInstantFunctionExpression ||
            node is InstantToDateTimeFunctionExpression ||
            node is DateTimeFunctionExpression
}
