package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression

/**
 * Gives the DB names of the tables and columns that the views and fields of a sliced statement are stored in.
 */
class NameTerminator(private val viewMappingProvider: IViewMappingProvider) {
    /**
     * The name of the DB table of the view [name].
     */
    fun getDbTableName(name: LongName): String = viewMappingProvider.getMapping(name).tableName

    /**
     * The name of the DB column that [node] (a column of a view field) reads.
     */
    fun getFieldDbName(node: DbFieldExpression): String {
        TODO("issue 6: DB column name of a sliced field (needs the view of the node's table alias)")
    }
}
