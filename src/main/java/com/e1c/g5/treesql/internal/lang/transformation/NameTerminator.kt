package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.statements.IDmlWithFromStatement
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.SubQueryField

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
        // Subquery fields carry their own column lists. Any other field is looked up in the
        // mapping of the table its alias names.
        val columns = (node.field as? SubQueryField)?.columns ?: viewMappingProvider
            .getMapping(findTable(node, node))
            .getFieldMapping(node.field.name).dbFields
        // The columns are indexed by slot, then by essence; getValue throws when the slot has no
        // column of that essence.
        return columns[node.slot].getValue(node.essence)
    }

    /**
     * The search starts at the node and moves outward through the parents, so the innermost
     * matching alias wins.
     */
    private fun findTable(node: DbFieldExpression, at: IQueryNode): LongName {
        // A SELECT searches only the FROM list of its first union part. A DML statement also
        // searches its target, so the target's alias resolves.
        val items = when (at) {
            is UnionPart -> at.fromList
            is SelectStatement -> at.unionParts[0].fromList
            is IDmlWithFromStatement -> at.fromList + at.target
            else -> emptyList()
        }
        return items.firstNotNullOfOrNull { find(node, it) }
            ?: findTable(node, checkNotNull(at.parent) { "No table of alias ${node.tableAlias}" })
    }

    /**
     * Within a join, the left side is searched before the right.
     */
    private fun find(node: DbFieldExpression, item: IFromListItem): LongName? = when (item) {
        is NamedFromListItem -> item.name.takeIf { item.alias == node.tableAlias }
        is JoinFromListItem -> find(node, item.left) ?: find(node, item.right)
        else -> null
    }
}
