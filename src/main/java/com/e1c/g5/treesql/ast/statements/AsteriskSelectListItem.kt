package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An asterisk in a select list: all columns of the FROM list, or of one of its items (`t.*`).
 */
class AsteriskSelectListItem(sourceAlias: ShortName? = null) : QueryNodeBase(), ISelectListItem {
    /**
     * The alias of the FROM list item whose columns are meant; `null` for all of them.
     */
    var sourceAlias: ShortName? = sourceAlias
        set(value) {
            // The alias is not a child node, so it is set by plain assignment, but only after
            // checkNotSealed has passed.
            checkNotSealed()
            field = value
        }

    /**
     * This is a leaf. The alias is a plain value.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitAsteriskSelectListItem(this, param)

    /**
     * A null alias, meaning all FROM list items, stays null in the copy.
     */
    override fun deepCopyRaw(keepPosition: Boolean): AsteriskSelectListItem =
        withPositionOf(AsteriskSelectListItem(sourceAlias), keepPosition)
}
