package com.e1c.g5.treesql.execution

import com._1c.dmf.source.CustomSource
import com._1c.dmf.source.CustomSourceId
import com._1c.dmf.source.OrderedColumns
import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.SourceIdentifier
import com._1c.dmf.sourceframework.ICustomSourceConnection
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider

/**
 * Provides access to a custom source in terms of TreeSQL.
 */
interface ICustomConnection {
    /**
     * Underlying custom source connection that the conversions below describe in TreeSQL terms.
     */
    val sourceConnection: ICustomSourceConnection

    /**
     * Converts a [select]-statement into corresponding [CustomSource].
     */
    fun convertQuery(
        conversionsProvider: IDBMSSpecificConversionsProvider,
        select: SelectStatement,
        externalSubExpressions: Map<ShortName, ExternalSubExpression>,
        alias: SourceIdentifier,
        id: CustomSourceId,
        getSourceExpression: (IExpression) -> SourceExpression
    ): CustomSource

    /**
     * Extracts info about columns from this custom source.
     */
    fun getDbColumns(conversionsProvider: IDBMSSpecificConversionsProvider): OrderedColumns<Class<*>>
}
