package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A subquery in a FROM list, with its alias.
 */
class SubQueryFromListItem(subQuery: SelectStatement, alias: ShortName) : QueryNodeBase(), IFromListItem {
    /**
     * The subquery.
     */
    var subQuery: SelectStatement = adopt(subQuery)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The alias the rest of the statement uses for the subquery.
     */
    var alias: ShortName = alias
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The alias is a plain value, so the subquery is the only child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(subQuery)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitSubQueryFromListItem(this, param)

    /**
     * Only the subquery is copied deeply. The alias is passed on as is.
     */
    override fun deepCopyRaw(keepPosition: Boolean): SubQueryFromListItem =
        withPositionOf(SubQueryFromListItem(copyChild(subQuery, keepPosition), alias), keepPosition)
}
