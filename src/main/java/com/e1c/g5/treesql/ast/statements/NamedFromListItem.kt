package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A view named in a FROM list, with its alias and, for a virtual table, its parameters.
 */
class NamedFromListItem(
    name: LongName,
    alias: ShortName,
    parameters: List<VirtualTableParameter> = emptyList(),
) : QueryNodeBase(), IFromListItem {
    /**
     * The name of the view.
     */
    var name: LongName = name
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The alias the rest of the statement uses for the view.
     */
    var alias: ShortName = alias
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The parameters of a virtual table; empty for an ordinary view.
     */
    val parameters: MutableList<VirtualTableParameter> = childList(parameters)

    /**
     * Only the virtual table parameters are children, and this is empty for an ordinary view. The
     * name and alias are plain values and are never visited.
     */
    override val childNodes: List<IQueryNode>
        get() = parameters

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitNamedFromListItem(this, param)

    /**
     * The name and alias are passed on as is. The constructor wraps the copied parameters with
     * childList.
     */
    override fun deepCopyRaw(keepPosition: Boolean): NamedFromListItem =
        withPositionOf(NamedFromListItem(name, alias, copyChildren(parameters, keepPosition)), keepPosition)
}
