/*
 * Models a temp table field that gets the row identity. It carries only a name and has no
 * children, and its copy is a new node with the same name.
 */
package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A temp table field that gets the identity of the row.
 */
class IdentityFieldDescription(name: ShortName) : QueryNodeBase(), IFieldDescription {
    /**
     * Narrows the read-only name of IFieldDescription to a var whose setter calls checkNotSealed
     * before storing.
     */
    override var name: ShortName = name
        set(value) {
            checkNotSealed()
            field = value
        }

    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitIdentityFieldDescription(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): IdentityFieldDescription =
        withPositionOf(IdentityFieldDescription(name), keepPosition)
}
